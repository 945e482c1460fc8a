/*
 * Overwrites each character that the page encoding cannot encode with '?', one for one, so the
 * chunk keeps its length and every position.
 */
package com.mitevik.lui.model.transformations;

import com.mitevik.lui.LUIMain;

/**
 * {@link CodeTransformationStep} for replacing characters which can
 * not be represented by the page's (user) encoding.
 */
public class ReplaceUnrepresentableChars implements CodeTransformationStep {
	
	@Override
	public void execute(
		CodeTransformationConfiguration pConfiguration,
		StringBuilder pChunkOfCode,
		TransformationErrorsContainer pErrorsContainer
		) {
		LUIMain.Encoding lEncoding = LUIMain.Encoding.getByCharsetName(((ContentViewReplacementConfig)pConfiguration).getmCharset());
		if (lEncoding == null) {
			// An unknown charset name leaves the chunk unchanged, except AUTO-NO-UTF-8, for which
			// the charset is detected from the chunk itself.
			if ("AUTO-NO-UTF-8".equals(((ContentViewReplacementConfig)pConfiguration).getmCharset())) {
				lEncoding = LUIMain.Encoding.getByCharsetName(LUIMain.findCharset(pChunkOfCode.toString(), false));
			} else {
				// unknown charset
				return;
			}
		}
		// Both chains place this step after the replacement steps, so text those steps insert is
		// checked too.
		for (int i = 0; i < pChunkOfCode.length(); i++) {
			char c = pChunkOfCode.charAt(i);
			if (!lEncoding.mEncoder.canEncode(c)) {
				pChunkOfCode.setCharAt(i, '?');
			}
		}
	}
	
}
