package com.mitevik.lui.model;

import com.mitevik.lib.util.NotNull;

import java.util.EnumSet;

import javax.servlet.http.HttpSession;

/**
 * sections of the explorer tree, each combining application areas; the current section is stored in the session
 *
 */
public enum ExplorerSection
{
	/**
	 * Each section maps to the application areas whose nodes it groups; an area listed in no
	 * section is never current.
	 */
	ROOT(EnumSet.of(ApplicationArea.DASHBOARD)),
	MAIL_JOBS(EnumSet.of(ApplicationArea.JOB, ApplicationArea.JOB_REPORT)),
	REPORTS(EnumSet.of(ApplicationArea.REPORT, ApplicationArea.SYSTEM_REPORT)),
	WAREHOUSE(EnumSet.of(ApplicationArea.DATASET, ApplicationArea.SUBSCRIBER_PAGES)),
	TARGET_GROUPS(EnumSet.of(ApplicationArea.TARGET_GROUP)),
	LOOKUP_TABLES(EnumSet.of(ApplicationArea.SELECTION_LIST)),
	CONTENT_TEMPLATES(EnumSet.of(ApplicationArea.CONTENT_TEMPLATE)),
	DROP_INS(EnumSet.of(ApplicationArea.DROP_IN)),
	SENDER_PROFILES(EnumSet.of(ApplicationArea.SENDER_PROFILE))
	;
	
	/**
	 * Resolves to "ExplorerSection.sessionKey"; renaming the class changes the key and orphans
	 * stored values.
	 */
	private static final String SESSION_KEY = ExplorerSection.class.getSimpleName() + ".sessionKey";
	
	/** application areas of navigation nodes combined into this section */
	@NotNull
	private final EnumSet<ApplicationArea> mAssociatedAreas;

	private ExplorerSection(@NotNull EnumSet<ApplicationArea> associatedAreas)
	{
		this.mAssociatedAreas = associatedAreas;
	}
	
	/** @return whether current page matches a node of the same explorer section */
	public boolean isCurrentSection(HttpSession session)
	{
		// Compares against the section and area read from the same session.
		return isCurrentSection(get(session), ApplicationArea.get(session));
	}

	/** @return whether current page matches a node of the same explorer section */
	public boolean isCurrentSection(ExplorerSection currentSection, ApplicationArea applicationArea)
	{
		// Both must hold: the stored section must be this one and the area must belong to it; a
		// null area or section gives false.
		return currentSection == this && mAssociatedAreas.contains(applicationArea);
	}

	/**
	 * @return explicitly stored ExplorerSection section or null
	 */
	public static ExplorerSection get(HttpSession session)
	{
		// Null until set() has been called for this session, in which case isCurrentSection is
		// false for every section.
		return (ExplorerSection) session.getAttribute(SESSION_KEY);
	}

	/**
	 * store the ExplorerSection section in the session
	 */
	public static void set(HttpSession session, ExplorerSection section)
	{
		session.setAttribute(SESSION_KEY, section);
	}
}
