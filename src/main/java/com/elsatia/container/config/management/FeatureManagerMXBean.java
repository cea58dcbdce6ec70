/*
 * Reports which features are installed and whether an upgrade is pending, together with that
 * upgrade's build number. All three are read-only attributes under the MXBean naming rules.
 */
package com.elsatia.container.config.management;

import com.elsatia.container.config.FeatureManager;
import com.elsatia.util.management.DisplayInfo;
import com.elsatia.util.management.ServiceMXBean;

import java.util.Set;

import javax.management.MXBean;

@MXBean
@DisplayInfo("The feature manager for the container")
public interface FeatureManagerMXBean extends ServiceMXBean {

    public Set<FeatureManager.Feature> getInstalledFeatures();

    public boolean isUpgradePending();

    public String getPendingBuildNumber();
}
