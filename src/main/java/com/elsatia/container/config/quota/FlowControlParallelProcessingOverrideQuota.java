/*
 * Text quota whose value is also converted once, at construction, into a
 * FlowControlParallelProcessingOverride, which callers read through getOverride.
 */
package com.elsatia.container.config.quota;

import com.elsatia.util.NumberUtil;

public class FlowControlParallelProcessingOverrideQuota extends StringQuota {

	private final FlowControlParallelProcessingOverride _override;

	public FlowControlParallelProcessingOverrideQuota(String limit) {
		super(limit);
		// NONE is passed as the fallback for converting the configured text to the enum.
		_override = NumberUtil.toEnum(FlowControlParallelProcessingOverride.class, limit, FlowControlParallelProcessingOverride.NONE);
	}

	@Override
	public QuotaType getType() {
		return QuotaType.FLOW_CONTROL_PARALLEL_PROCESSING_TYPE_OVERRIDE;
	}

	public FlowControlParallelProcessingOverride getOverride () {
		return _override;
	}
}
