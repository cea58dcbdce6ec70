/*
 * Is a status event tied to an account configuration, with status, update date, container name and
 * execution id kept as fields in the parent StatusEvent's field store. Setters skip null or empty
 * input, so an earlier value stays in place. A missing recorded date becomes the creation time,
 * and a missing update date falls back to the recorded date. Subclasses supply the title and
 * message text. The event is exported for management through ManagementUtil as CompositeData.
 */
package com.elsatia.container.config;

import com.elsatia.container.config.management.ManagementUtil;
import com.elsatia.container.config.management.StatusQueueEventBean;
import com.elsatia.model.event.StatusEvent;
import com.elsatia.util.StringUtil;

import java.util.Date;

import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeType;

public abstract class StatusQueueEvent extends StatusEvent implements StatusQueueEventBean
{

    private static final long serialVersionUID = 20090806L;
    private static final String FIELD_UPDATE_DATE="updateddate";
        
    private final AccountConfig _accountConfig;
    
    /**
     * Passes null dates, so the recorded date becomes now and the updated date equals it.
     */
    public StatusQueueEvent(AccountConfig accountConfig, String type, Level level, String status) {
        this(accountConfig, type, level, null, null, status);
    }
    
    public StatusQueueEvent(AccountConfig accountConfig, String type, Level level, Date recordedDate, Date updatedDate, String status) {
        // With a null accountConfig, both the account id and the container identifier passed up
        // are null.
        super(type,
                level,
                accountConfig == null ? null : accountConfig.getAccountId(),
                accountConfig == null ? null : accountConfig.getContainerConfig().getContainerIdentifier(),                
            	recordedDate != null ? recordedDate : new Date());        

        setStatus(status);
        
        if(updatedDate == null) {
        	// For example, with both dates null the recorded date is the creation instant and the
        	// updated date is that same instant.
        	updatedDate = getRecordedDate();
        }
        
        setUpdatedDate(updatedDate);
                
        // The effective container is set only when a config exists; otherwise it is left as the
        // parent sets it.
        if (accountConfig != null) {
            setEffectiveContainer(accountConfig.getEffectiveContainerIdentifier());
        }

        _accountConfig = accountConfig;
    }
    
	/**
	 * The copy shares the source's AccountConfig reference rather than copying it.
	 */
	public StatusQueueEvent(StatusQueueEvent statusQueueEvent) {
		super(statusQueueEvent);
		_accountConfig = statusQueueEvent.getAccountConfig();
	}
	
    public AccountConfig getAccountConfig() {
        return _accountConfig;
    }
    
    public void setStatus(String status) {
        // Null or empty status leaves any earlier status in place.
        if ( !StringUtil.isEmpty(status) ) {
            setField("status", status);
        }
    }

    @Override
    public String getStatus() {
        return getField("status");
    }

    public void setUpdatedDate( Date date ) {
    	if ( date != null ) {
            setDateField( FIELD_UPDATE_DATE, date );
        }
    }
    
    @Override
	public Date getUpdatedDate() {
    	Date date = getDateField( FIELD_UPDATE_DATE, null );
    	//fall back to the recorded date when no updated date was set
    	if(date == null) {
    		date = getRecordedDate();
    	}
    	
    	return date;
    }

    public void setContainerName(String name) {
        if ( !StringUtil.isEmpty(name)) {
            setField("containername", name);
        }
    }

    @Override
    public String getContainerName() {
        return getField("containername");
    }
    
    public void setExecutionId(String executionId) {
        if (!StringUtil.isEmpty(executionId)) {
            setField("executionid", executionId);
        }
    }
    
    public String getExecutionId() {
        return getField("executionid");
    }
    
    @Override
    public String toString() {
        return super.toString() + " Status: " + StringUtil.trimToEmpty(getStatus());
    }

    public abstract String formatDefaultTitle();
    
    public abstract String formatDefaultMessage();
    
    /**
     * Defaults to the default message; subclasses can override it for list views.
     */
    public String formatListMessage() {
        return formatDefaultMessage();
    }
    
    @Override
    public CompositeData toCompositeData(CompositeType ct) {
        return ManagementUtil.toCompositeData(this,ct);
    }
}
