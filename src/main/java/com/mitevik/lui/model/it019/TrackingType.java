/*
 * Defines four fixed tracking levels as singleton constants, ordered by a detail level from 1
 * (BLIND) to 4 (PERSONAL). That ordering drives compareTo, so every TreeSet built here iterates
 * from least to most detailed. Helpers map between levels and types, step down one level, and
 * report whether unique event counts are supported. Three static builders collect the supported or
 * enabled types for a recipients form, a mail job, or a user's registry settings.
 */
package com.mitevik.lui.model.it019;

import com.mitevik.lib.util.BaseType;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lui.DataConverter;
import com.mitevik.lui.HUBReg;
import com.mitevik.lui.HUBRegLocal;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.model.v06.TrackingPreset;
import com.mitevik.lui.recipients.form.RecipientsForm;

import java.util.Arrays;
import java.util.Collection;
import java.util.TreeSet;

public class TrackingType extends BaseType
  implements Comparable<TrackingType> {
  private static final long serialVersionUID = 8704733018113240061L;
  public static final TrackingType BLIND = new TrackingType("blind");
  public static final TrackingType UNIQUE = new TrackingType("unique");
  public static final TrackingType ANONYMOUS = new TrackingType("anonymous");
  public static final TrackingType PERSONAL = new TrackingType("personal");

  private TrackingType(String pName) {
    super(pName);
  }

  @NotNull
  public static Collection<TrackingType> values()
  {
    return Arrays.asList(new TrackingType[] { BLIND, UNIQUE, ANONYMOUS, PERSONAL });
  }

  @Nullable
  public static TrackingType getTypeByName(String pName)
  {
    return (TrackingType)getTypeByName(TrackingType.class, pName);
  }

  /**
   * PERSONAL and any other instance fall through to 4; these numbers are the keys used by
   * getByDetailLevel and compareTo.
   */
  @NotNull
  public Integer getDetailLevel()
  {
    if (this == BLIND)
      return Integer.valueOf(1);
    if (this == UNIQUE)
      return Integer.valueOf(2);
    if (this == ANONYMOUS) {
      return Integer.valueOf(3);
    }
    return Integer.valueOf(4);
  }

  /**
   * Walks one step down the chain PERSONAL, ANONYMOUS, UNIQUE, BLIND; BLIND has nothing lower and
   * yields null.
   */
  @Nullable
  public TrackingType getNextLowerType()
  {
    if (this == PERSONAL)
      return ANONYMOUS;
    if (this == ANONYMOUS)
      return UNIQUE;
    if (this == UNIQUE) {
      return BLIND;
    }
    return null;
  }

  @Nullable
  public static TrackingType getByDetailLevel(Integer pDetailLevel)
  {
    // Null and 0 both mean no type; any value outside 1 to 3, such as 4, 7 or -1, falls through to
    // PERSONAL.
    if ((pDetailLevel == null) || (pDetailLevel.intValue() == 0))
      return null;
    if (pDetailLevel.intValue() == 1)
      return BLIND;
    if (pDetailLevel.intValue() == 2)
      return UNIQUE;
    if (pDetailLevel.intValue() == 3) {
      return ANONYMOUS;
    }
    return PERSONAL;
  }

  public boolean isUniqueEventCountSupported(long pTimestamp)
  {
    // BLIND never supports it; ANONYMOUS supports it only for timestamps that DataConverter places
    // after the unique anonymous tracking upgrade.
    return (this == PERSONAL) || (this == UNIQUE) || ((this == ANONYMOUS) && (DataConverter.isTimestampAfterUpgradeToUniqueAnonymousTracking(pTimestamp)));
  }

  @NotNull
  public static TreeSet<TrackingType> getSupportedTrackingTypesFromRecipientsForm(RecipientsForm pRecipientsForm)
  {
    // Insertion order does not matter here, since the TreeSet sorts by detail level, so the result
    // always iterates with BLIND first.
    TreeSet result = new TreeSet();
    if (pRecipientsForm.isTrackingTypeSupported(PERSONAL))
      result.add(PERSONAL);
    if (pRecipientsForm.isTrackingTypeSupported(ANONYMOUS))
      result.add(ANONYMOUS);
    if (pRecipientsForm.isTrackingTypeSupported(UNIQUE))
      result.add(UNIQUE);
    if (pRecipientsForm.isTrackingTypeSupported(BLIND)) {
      result.add(BLIND);
    }
    return result;
  }

  @NotNull
  public static TreeSet<TrackingType> getSupportedTrackingTypesFromMailJob(MailJob pMailJob)
  {
    TreeSet result = new TreeSet();
    if (pMailJob.isTrackingTypeSupportedByRecipients(PERSONAL))
      result.add(PERSONAL);
    if (pMailJob.isTrackingTypeSupportedByRecipients(ANONYMOUS))
      result.add(ANONYMOUS);
    if (pMailJob.isTrackingTypeSupportedByRecipients(UNIQUE))
      result.add(UNIQUE);
    if (pMailJob.isTrackingTypeSupportedByRecipients(BLIND)) {
      result.add(BLIND);
    }
    return result;
  }

  @NotNull
  public static TreeSet<TrackingType> getEnabledTrackingTypesFromRegistry(User pUser)
  {
    HUBRegLocal registry = LUIMain.getHubRegistry();
    HUBReg.Key key = LUIMain.getHubRegKey(pUser);
    TrackingPreset preset = (TrackingPreset)registry.get(key, HUBReg.Entry.TRACKING_PRESET);
    // Lookup order is user preset, then user individual types, then application preset, then
    // application individual types; each later lookup runs only when the earlier ones came back
    // null.
    TreeSet trackingTypes = null;
    if (preset == null) {
      trackingTypes = (TreeSet)registry.get(key, HUBReg.Entry.INDIVIDUAL_TRACKING_TYPES);
      if (trackingTypes == null) {
        preset = (TrackingPreset)registry.get(HUBReg.Key.APPLICATION, HUBReg.Entry.TRACKING_PRESET);
        if (preset == null) {
          trackingTypes = (TreeSet)registry.get(HUBReg.Key.APPLICATION, HUBReg.Entry.INDIVIDUAL_TRACKING_TYPES);
        }
      }
    }
    TreeSet result = new TreeSet();
    // A preset wins over any type set, and a preset with tracking off yields an empty set rather
    // than the defaults.
    if (preset != null) {
      if (preset.isTrackingOn()) {
        result.add(preset.getTrackingType());
      }
    }
    else if (trackingTypes != null)
      result.addAll(trackingTypes);
    else {
      // With nothing configured at either the user or the application level, all four types are
      // enabled.
      result.addAll(values());
    }
    return result;
  }

  public int compareTo(@NotNull TrackingType object)
  {
    // Equal detail levels compare as 0, which for these four distinct constants happens only when
    // a type is compared with itself.
    return getDetailLevel().compareTo(object.getDetailLevel());
  }
}
