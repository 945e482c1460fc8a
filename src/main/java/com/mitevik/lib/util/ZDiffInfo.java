package com.mitevik.lib.util;

/**
 * Класс для передачи сведений о различиях в списках (массивах).
 */
public class ZDiffInfo {

	/**
	 * Ссылка на собственно элемент
	 */
	public Object mValue;

	/**
	 * Его индекс в первом списке/массиве
	 */
	public int mIndexInFirst;

	/**
	 * Его индекс во втором списке/массиве
	 */
	public int mIndexInSecond;

	/**
	 * Тип различия. Указывает на то, каким именно образом элемент отличен в разных массивах/списках
	 */
	public DiffType mDiffType;

	/**
	 * Конструктор
	 *
	 * @param value собственно элемент
	 * @param indexInFirst его индекс в первом списке/массиве
	 * @param indexInSecond его индекс во втором списке/массиве
	 * @param diffType тип отличия
	 */
	public ZDiffInfo(Object value, int indexInFirst, int indexInSecond, DiffType diffType) {

		// Values are stored as given, with no copying. Fields stay public and mutable.
		mValue = value;
		mIndexInFirst = indexInFirst;
		mIndexInSecond = indexInSecond;
		mDiffType = diffType;
	}
}
