/*
 * Keeps a quota limit as raw, unparsed text; numeric checks and the exceeded message throw
 * UnsupportedOperationException, so callers read the text itself or convert it to an enum. The
 * static helpers fetch the quota from the QuotaManager registered for the account's container,
 * which checks the account's quotas first, then the defaults.
 */
package com.elsatia.container.config.quota;

import com.elsatia.container.config.AccountConfig;
import com.elsatia.util.NumberUtil;

/** Maintains a quota as a String, at least as traditionally represented in a Properties file */
public abstract class StringQuota implements Quota 
{
    private final String _limit;
    
    public StringQuota(String limit)
    {
        _limit = limit;
    }
    
    @Override
    public String getLimitString()
    {
        return _limit;
    }

    public String getLimit()
    {
        return _limit;
    }

    /** Numeric comparisons are not supported by string quotas */
    @Override
    public boolean quotaIsExceeded(Number current)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean quotaIsExceeded(long current)
    {
        throw new UnsupportedOperationException();
    }
    
    @Override
    public boolean quotaIsExceeded(int current)
    {
        throw new UnsupportedOperationException();
    }
    
    /** Not supported by string quotas. */
    @Override
    public String getExceededMessage()
    {
        throw new UnsupportedOperationException();
    }
    
    @Override
    public String toString() {
        // For a type X with limit "abc", this gives "X=abc".
        return getType() + "=" + _limit;
    }
    
    public static String getLimit(AccountConfig accountConfig, QuotaType quotaType, String defValue) 
    {
        // A null type returns defValue without asking the manager; so does a lookup that finds no
        // quota.
        return quotaType != null 
                ? getLimit(QuotaManager.getInstance(accountConfig.getContainerConfig()).getQuota(accountConfig, quotaType), defValue) 
                : defValue;
    }

    public static String getLimit(Quota quota, String defValue) {
        // Throws ClassCastException if the quota found for the type is not a StringQuota.
        return quota != null ? ((StringQuota)quota).getLimit() : defValue;
    }

    public static <E extends Enum<E>> E getLimit(Class<E> enumClazz, AccountConfig accountConfig, QuotaType quotaType, E defValue) {
        return quotaType != null ? 
                getLimit(enumClazz, QuotaManager.getInstance(accountConfig.getContainerConfig()).getQuota(accountConfig, quotaType), defValue) : defValue;
    }

    public static <E extends Enum<E>> E getLimit(Class<E> enumClazz, Quota quota, E defValue) {
        // Converts the text to a constant of enumClazz, passing defValue to NumberUtil.toEnum for
        // use when the text does not convert.
        return quota != null ? NumberUtil.toEnum(enumClazz, ((StringQuota)quota).getLimit(), defValue) : defValue;
    }
}
