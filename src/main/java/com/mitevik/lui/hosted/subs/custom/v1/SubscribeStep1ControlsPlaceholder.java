/*
 * Placeholder for step-one subscription controls that shows preview text chosen by bundle key.
 * pDisabled true selects the key ending in disabledStep1ControlsReplacementText, and false selects
 * enabledStep1ControlsReplacementText.
 */
package com.mitevik.lui.hosted.subs.custom.v1;

import com.mitevik.lui.hosted.subs.model.BlockTagBase;

public class SubscribeStep1ControlsPlaceholder
extends TemplatePreviewTextPlaceholder
{
	public SubscribeStep1ControlsPlaceholder(
		String pName,
		boolean pDisabled,
		boolean pResidenceRequired,
		String pDescriptionKey, 
		boolean pDraftNeeded, 
		BlockTagBase pBlockTag
	) {
		super(
			pName,
			false,
			"hosted/customization.dummyReplacement." + (
				pDisabled?
					"dis"
					:
					"en"
			) + "abledStep1ControlsReplacementText",
			100,
			pResidenceRequired,
			pDescriptionKey, 
            pDraftNeeded, 
			pBlockTag
		);
	}
}
