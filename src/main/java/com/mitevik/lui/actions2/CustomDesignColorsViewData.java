package com.mitevik.lui.actions2;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts2.ReadOnlyMapProperty;
import com.mitevik.lib.struts2.Struts2ViewData;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.ProcessingIterator;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.v06.CustomColorsList;

import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.Vector;

/**
 * ViewData for the "Custom colors" page
 */
public class CustomDesignColorsViewData extends Struts2ViewData {
	public static final String VALID_COLOR_ID_CHARACTERS = "_ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789abcdefghijklmnopqrstuvwxyz";

	/** URL of the page to extract colors from */
	private String mSearchPageURL;

	/** when getting the model back, a semicolon separated list of indexes of colors that should be deleted */
	private String mDeletedColors;

	/** special wrapper to inject color objects automatically */
	private WrapperMap mWrapperMap;

	/** existing colors */
	private Vector<ColorEditBean> mColors;

	public static class ColorEditBean {
		private String mColorId;
		private String mHexValue;

		public ColorEditBean(String colorId, String hexValue) {
			mColorId = colorId;
			mHexValue = hexValue;
		}

		public ColorEditBean(CustomColorsList.CustomColor customColor) {
			this(customColor.getID(), customColor.getHexValue());
		}

		public String getHexValue() {
			return mHexValue;
		}

		public String getColorId() {
			return mColorId;
		}

		public void setColorId(String colorId) {
			mColorId = colorId;
		}

		public void setHexValue(String hexValue) {
			mHexValue = hexValue;
		}
	}

	/**
	 * Default constructor.
	 *
	 * @param bundle localized properties
	 * @param user the current user
	 * @throws InternalServerException
	 */
	public CustomDesignColorsViewData(ResourceBundle bundle, User user) throws InternalServerException {
		super(bundle);

		CustomColorsList list = CustomDesignUtil.loadCustomColors(user);

		// null-safe operation
		if (null == list) {
			list = new CustomColorsList();
		}

		// populate backing list for editing
		mColors = new Vector<>();
		for (int i = 0; i < list.size(); i++) {
			mColors.add(new ColorEditBean(list.getColor(i)));
		}

		// inject color objects automatically
		mWrapperMap = new WrapperMap();
	}

	/**
	 * @throws InternalServerException
	 */
	public void save(User user) throws InternalServerException {

		try (Gatekeeper g = LUIMain.GATEKEEPER.enter()) {

			// extract colors designated for deletion
			Vector<String> deletedColors = Util.tokensToVector(new StringTokenizer(mDeletedColors, ";"));
			// generate set of indexes
			TreeSet<Integer> deletedColorsIntegers = new TreeSet<Integer>();
			for (String colorStr: deletedColors) {
				int index = colorStr.isEmpty()
						? -1
						: Integer.parseInt(colorStr);
				if (0 > index) {
					// skip invalid indexes (empty entries get -1)
					continue;
				}

				deletedColorsIntegers.add(index);
			}

			// remove in decreasing order - preserves index validity
			for (Iterator iterator = deletedColorsIntegers.descendingIterator(); iterator.hasNext();) {
				int deletedIndex = (Integer)iterator.next();
				mColors.removeElementAt(deletedIndex);
			}

			// save the remaining colors
			CustomColorsList list = new CustomColorsList();
			for (ColorEditBean colorBean : mColors) {
				list.addColor(new CustomColorsList.CustomColor(colorBean));
			}
			CustomDesignUtil.saveCustomColors(user, list);
		}
	}

	/** Iterate over '<code>colors</code>' bean attribute.
	 *
	 * @return iterator over <code>ColorEditBean</code> objects.
	 */
	public Iterator<ColorEditBean> getColorsIterator() {
		return mColors.iterator();
	}

	/** value iterator over color beans. */
	public Iterator<String> getColorValuesIterator() {
		return new ProcessingIterator<>(mColors.iterator(), ColorEditBean::getHexValue);
	}

	/** Set the search page URL */
	public void setSearchPageURL(String searchPageURL) {
		mSearchPageURL = searchPageURL;
	}

	/** Get search page URL */
	public String getSearchPageURL() {
		return mSearchPageURL;
	}

	/** Get deleted colors. */
	public String getDeletedColors() {
		return mDeletedColors;
	}

	/** Set deleted colors. */
	public void setDeletedColors(String deletedColors) {
		mDeletedColors = deletedColors;
	}

	/** injection map, do NOT rename! */
	public WrapperMap getColorsForSubmit() {
		return mWrapperMap;
	}

	/** injection map to prefill <code>mColors</code> with an empty element for the page's new row */
	private class WrapperMap implements ReadOnlyMapProperty<String, ColorEditBean> {

		/** 	@see com.mitevik.lib.struts2.ReadOnlyMapProperty#get(java.lang.Object) */
		@Override
		public ColorEditBean get(Object key) {
			int index = Integer.parseInt(key.toString());
			// the page's one new row comes right after the last color; no row of the page lies beyond it
			if (index == mColors.size()) {
				mColors.add(new ColorEditBean("", "#000000"));
			}

			return mColors.get(index);
		}
	 }

}
