/*
 * Placeholder for step-two subscription controls that shows preview text chosen by bundle key.
 * pDisabled true selects the key ending in disabledStep2ControlsReplacementText, and false selects
 * enabledStep2ControlsReplacementText.
 */
package com.mitevik.lui.hosted.subs.custom.v1;

import com.mitevik.lui.hosted.subs.model.BlockTagBase;

public class SubscribeStep2ControlsPlaceholder
extends TemplatePreviewTextPlaceholder
{
	public SubscribeStep2ControlsPlaceholder(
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
			) + "abledStep2ControlsReplacementText",
			100,
			pResidenceRequired,
			pDescriptionKey, 
            pDraftNeeded, 
			pBlockTag
		);
	}
}
