/*
 * Describes which quick-report data sources to build, as one enum choice each for open-ups, clicks
 * and actions. createFromOld maps an older InputEventTypes value onto these three choices, and
 * toLogMessagePart renders them as text for log messages.
 */
package com.mitevik.lui.report.model.it012;

import java.io.Serializable;

public class ZQuickReportDataSourceDefinition implements Serializable {

	public enum OpenUp {
		
		YES,
		NO
	}
	
	public enum Click {
		
		YES_BUNDLED, // one "all click" data source
		YES_BUNDLED_PER_BODY_PART,
		YES_SEPARATE, // for each possible item type ("keyword")
		NO
	}
	
	public enum Action {
		
		YES_BUNDLED, // one "all action" data source
		YES_SEPARATE, // one data source for each action type ("url/page/downloads")
		NO
	}
	
	/**
	 * Final and set once by the constructor, which does not check for null.
	 */
	public final OpenUp mOpenUpDatasource;
	public final Click mClickDatasources;
	public final Action mActionDatasources;

	private static final long serialVersionUID = -7258016208651552057L;
	
	public ZQuickReportDataSourceDefinition(OpenUp pOpenUp, Click pClicks, Action pActions) {
		
		mOpenUpDatasource = pOpenUp;
		mClickDatasources = pClicks;
		mActionDatasources = pActions;
		
	}
	
	/**
	 * For the default mapping this gives "OpenUps: YES / Clicks: NO / Actions: NO".
	 */
	public String toLogMessagePart() {
		
		StringBuilder sm = new StringBuilder();
		
		sm
			.append("OpenUps: ").append(mOpenUpDatasource)
			.append(" / Clicks: ").append(mClickDatasources)
			.append(" / Actions: ").append(mActionDatasources);
		
		return sm.toString();
	}
	
	/**
	 * Each listed value turns on exactly one or two kinds of source. Any unlisted value falls to
	 * the open-ups-only default. A null argument makes the switch throw NullPointerException.
	 */
	public static ZQuickReportDataSourceDefinition createFromOld(InputEventTypes pDataSources) {
		
		switch (pDataSources) {
		
			// only Clicks:
			case CLICKS_BUNDLED:
				return new ZQuickReportDataSourceDefinition(
					OpenUp.NO,
					Click.YES_BUNDLED,
					Action.NO
				);
			case CLICKS_SEPARATE:
				return new ZQuickReportDataSourceDefinition(
					OpenUp.NO,
					Click.YES_SEPARATE,
					Action.NO
				);
			
			// OpenUp + Clicks:
			case OPEN_UPS_CLICKS_BUNDLED:
				return new ZQuickReportDataSourceDefinition(
					OpenUp.YES,
					Click.YES_BUNDLED,
					Action.NO
				);
			case OPEN_UPS_CLICKS_SEPARATE:
				return new ZQuickReportDataSourceDefinition(
					OpenUp.YES,
					Click.YES_SEPARATE,
					Action.NO
				);
				
			// only action:
			case ACTION_EVENTS_BUNDLED:
				return new ZQuickReportDataSourceDefinition(
					OpenUp.NO,
					Click.NO,
					Action.YES_BUNDLED
				);
			case ACTION_EVENTS_SEPARATE:
				return new ZQuickReportDataSourceDefinition(
					OpenUp.NO,
					Click.NO,
					Action.YES_SEPARATE
				);
				
			// default: Open-Ups only
			default:
				return new ZQuickReportDataSourceDefinition(
					OpenUp.YES,
					Click.NO,
					Action.NO
				);
		}
	}
}
