/*
 * Units for day-or-time recipient filtering, each paired with its ChronoUnit; PICKED_VERBATIM has
 * none, so its mChronoUnit is null.
 */
package com.mitevik.lui.model.v06;

import java.time.temporal.ChronoUnit;

public enum HostedRecipientDayOrTimeFilteringUnitType {
  DAYS(ChronoUnit.DAYS),
  WEEKS(ChronoUnit.WEEKS),
  MONTHS(ChronoUnit.MONTHS),
  PICKED_VERBATIM(null);

  public final ChronoUnit mChronoUnit;

  private HostedRecipientDayOrTimeFilteringUnitType(ChronoUnit chronoUnit) {
    this.mChronoUnit = chronoUnit;
  }
}
