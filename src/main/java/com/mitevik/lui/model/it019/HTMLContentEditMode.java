package com.mitevik.lui.model.it019;

/**
 * Defines the types of in-text control by which the HTML sections of a project can be edited.
 */
public enum HTMLContentEditMode {
  /** Edit regular project section (that is, not stationery, not template). */
  STANDARD,
  /** Edit template section. */
  TEMPLATE,
  /** Edit stationery section placed on design stationery. */
  STATIONERY,
  /** Edit design stationery. Text of this kind of section can also be placed in stationery. */
  DESIGN_STATIONERY
}
