/*
 * Abstract layout customization for hosted list pages that forwards both constructors to its
 * parent and refuses template incompatibility marking.
 */
package com.mitevik.lui.hosted.model.it030;

import com.mitevik.lui.hosted.model.CustomizationVersion;

public abstract class ListLayoutCustomization extends LayoutCustomization<HostedListPageLayout> {

	private static final long serialVersionUID = -4287839174231304331L;

	protected ListLayoutCustomization() {
		super();
	}

	protected ListLayoutCustomization(final ListLayoutCustomization original) {
		super(original);
	}

	@Override
	public void markTemplateAsIncompatibleUnexpectedly(final TemplateKey key,
			final CustomizationVersion newFailingVersion) {
		// Always throws, so list layouts cannot record a failing template version.
		throw new UnsupportedOperationException();
	}
}
