package com.mitevik.lib.util;

import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Класс для хранения аттрибутов тега {@link org.xml.sax.Attributes} вместе со ссылками на подчинённые теги.
 */
public class XMLContainerTag {

	/**
	 * Собственно аттрибуты
	 */
	private Attributes mAttributes;

	/**
	 * Подчинённые теги вместе с именами
	 */
	private Vector<Pair<String,Object>> mSubtags;

	/**
	 * Аттрибуты подчинённых тегов вместе с именами
	 */
	private Vector<Pair<String,Attributes>> mSubAttributes;

	/**
	 * Оценка количества подчинённых тегов
	 */
	private int mSubtagCount;

	/**
	 * Конструктор.
	 *
	 * @param attributes аттрибуты тега
	 * @param subtagCount приблизительное количество подчинённых тегов. Если положительно, то в соответствии
	 *                    с ним создаются внутренние коллекции, иначе создаются коллекции минимального размера.
	 */
	public XMLContainerTag(Attributes attributes, int subtagCount) {

		// SAX parsers may reuse the Attributes object after the callback, so a copy is kept. With
		// no attributes, the field stays null and every lookup returns null.
		if (attributes.getLength() > 0) {
			mAttributes = new AttributesImpl(attributes);
		}
		// Kept only to size the lists, which are created on first put. Zero or negative gives
		// capacity 1.
		mSubtagCount = subtagCount;
	}

	/**
	 * Возвращает значение определённого аттрибута
	 *
	 * @param name имя
	 * @return значение
	 */
	public String getAttribute(String name) {

		// Also covers a tag whose attributes were empty at construction.
		if (mAttributes == null) {
			return null;
		}

		return mAttributes.getValue(name);
	}

	/**
	 * Помещает в список подчинённых тегов информацию.
	 *
	 * @param name имя тега
	 * @param subtag тег
	 */
	public void putSubtag(String name, Object subtag) {

		if (mSubtags == null) {
			mSubtags = allocateVectorForSubtags();
		}

		mSubtags.addElement(new Pair<String, Object>(name, subtag));
	}

	/**
	 * Возвращает первый подчинённый тег с определённым именем.
	 *
	 * @param name имя
	 * @return подчинённый тег
	 */
	public Object getSubtag(String name) {

		return getSubtag(name, 0);
	}

	/**
	 * Возвращает n-ый подчинённый тег с определённым именем
	 *
	 * @param name имя
	 * @param number номер (с 0)
	 * @return подчинённый тег
	 */
	public Object getSubtag(String name, int number) {

		if (mSubtags == null) {
			return null;
		}

		for (int li = 0 ; li < mSubtags.size() ; li++) {
			if (mSubtags.elementAt(li).mFirst.equals(name)) {
				// A negative number acts as 0. Only entries whose name matches are counted, so
				// number 2 is the third tag with that name.
				if (number <= 0) {
					return mSubtags.elementAt(li).mSecond;
				}
				number--;
			}
		}

		return null;
	}

	/**
	 * Помещает в список аттрибуты подчинённого тега.
	 *
	 * @param name имя тега
	 * @param attrs его аттрибуты
	 */
	public void putSubAttributes(String name, Attributes attrs) {

		// Null or empty attribute sets are not stored. So the index in getSubAttribute counts only
		// same-named subtags that had attributes, and may differ from the index in getSubtag.
		if ((attrs == null) || (attrs.getLength() <= 0)) {
			return;
		}

		if (mSubAttributes == null) {
			mSubAttributes = allocateVectorForSubattributes();
		}

		// Copied for the same reason as in the constructor: the parser may reuse attrs.
		mSubAttributes.addElement(new Pair<String, Attributes>(name, new AttributesImpl(attrs)));
	}

	/**
	 * Возвращает значение определённого аттрибута первого подчинённого тега с определённым именем.
	 *
	 * @param name имя тега
	 * @param attr аттрибут
	 * @return значение аттрибута.
	 */
	public String getSubAttribute(String name, String attr) {

		return getSubAttribute(name, 0, attr);
	}

	/**
	 * Возвращает значение определённого аттрибута n-го подчинённого тега с определённым именем.
	 *
	 * @param name имя тега
	 * @param number номер (с 0)
	 * @param attr аттрибут
	 * @return значение аттрибута
	 */
	public String getSubAttribute(String name, int number, String attr) {

		if (mSubAttributes == null) {
			return null;
		}

		Attributes subAttributes = null;
		for (int li = 0 ; li < mSubAttributes.size() ; li++) {
			if (mSubAttributes.elementAt(li).mFirst.equals(name)) {
				if (number <= 0) {
					subAttributes = mSubAttributes.elementAt(li).mSecond;

					break;
				}
				number--;
			}
		}

		// Null both when no such subtag was stored and when it lacks the attribute.
		if (subAttributes == null) {
			return null;
		}

		return subAttributes.getValue(attr);
	}

	/**
	 * Создаёт список для хранения подчинённых тегов.
	 *
	 * @return список
	 */
	private Vector<Pair<String,Object>> allocateVectorForSubtags() {

		if (mSubtagCount > 0) {
			return new Vector<Pair<String, Object>>(mSubtagCount);
		} else {
			return new Vector<Pair<String, Object>>(1);
		}
	}

	/**
	 * Создаёт список для хранения аттрибутов подчинённого тега.
	 *
	 * @return список
	 */
	private Vector<Pair<String,Attributes>> allocateVectorForSubattributes() {

		if (mSubtagCount > 0) {
			return new Vector<Pair<String, Attributes>>(mSubtagCount);
		} else {
			return new Vector<Pair<String, Attributes>>(1);
		}
	}
}
