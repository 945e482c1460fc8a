/*
 * Answers the progress page's polling request with the state of the progress reporter stored in
 * the session, written as named arrays in a data result. A finished or failed process is reported
 * as a single bar at 100% with the completion flag set. Otherwise one description, info text and
 * percent are written for each sub-reporter of a multi-completion reporter, or once for a single
 * reporter. A container reporter is unwrapped for the bar values, while failure and completion are
 * read from the outer reporter. getProgressInfo derives each bar's percent and HTML suffix text,
 * estimating remaining time when the completion fraction is known.
 */
package com.mitevik.lui.action;

import com.mitevik.lib.io.AjaxResult;
import com.mitevik.lib.io.DataAjaxResult;
import com.mitevik.lib.struts.ActivityReporter;
import com.mitevik.lib.struts.CompletionReporter;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts.MultiCompletionReporter;
import com.mitevik.lib.struts.ProgressReporter;
import com.mitevik.lib.struts.ProgressReporterContainer;
import com.mitevik.lib.util.Pair;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.res.LUIResources;

import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForm;

public class ProgressControllerAjaxAction
        extends LUIAjaxActionBase
{
    /**
     * These are the names under which values are written into the result; note that
     * PROGRESS_COMPLETED is sent under the key "refresh".
     */
    public static final String PROGRESS_COMPLETED = "refresh";
    public static final String PROGRESS_DESCRIPTION = "progressDescription";
    public static final String PROGRESS_BAR_COMPLETED_PERCENT = "progressBarCompletedPercent";
    public static final String PROGRESS_BAR_INFO_TEXT = "progressBarSuffixText";
    public static final long REFRESH_MILLIS = 1000;

    @Override
    protected AjaxResult performAjaxRequest(HttpServletRequest aRequest, ActionForm aForm, HttpServletResponse aResponse)
            throws InvalidUsageException
    {
        HttpSession session = aRequest.getSession();
        ProgressReporter progressReporter = (ProgressReporter)session.getAttribute(ProgressReporter.SESSION_KEY);
        // No reporter in the session means there is no process to poll, so the call is rejected as
        // invalid usage.
        if (progressReporter == null) {
            throw new InvalidUsageException();
        }

        LUIResources bundle = LUIMain.getBundle(session);
        NumberFormat numberFormatter = LUIMain.getNumberFormatter(session);
        DataAjaxResult result = new DataAjaxResult();

        // determine the step number and percent of completion messages based on the type of reporter that we have
        Throwable failure = (Throwable)progressReporter.getAttribute(ProgressReporter.FAILURE_EXCEPTION_KEY);
        // Failure and completion are read from the outer reporter before any unwrapping, so a
        // container decides when the process ends.
        boolean complete = progressReporter.isComplete();
        ProgressReporter pReporter;
        // container-aware update
        if (progressReporter instanceof ProgressReporterContainer) {
            // Only the bar values come from the wrapped reporter, and its type selects the multi
            // or single branch below.
            pReporter = ((ProgressReporterContainer)progressReporter).getWrappedReporter();
        } else {
            pReporter = progressReporter;
        }

        // A stored failure ends polling just like completion does, so the client reloads and the
        // failure is handled on the full page. Only the info text and percent are sent, each as a
        // one-element array, with no description.
        if (failure != null || complete) {
            // wizard should do reload to proceed
            result.writeStringArray(PROGRESS_BAR_INFO_TEXT, new String[]{"100%"});
            result.writeStringArray(PROGRESS_BAR_COMPLETED_PERCENT, new String[]{"100"});
            result.writeBooleanArray(PROGRESS_COMPLETED, new boolean[]{true});
        } else {
            // not finished whole process - update the progress bar
            result.writeBoolean(PROGRESS_COMPLETED, false);

            String[] tProgressDescriptionArray;
            String[] tProgressBarInfoTextArray;
            double[] tProgressBarCompletedPercentArray;
            // Each sub-reporter fills the same index in the three parallel arrays, so the client
            // can draw one bar per index; a count of zero sends empty arrays.
            if (pReporter instanceof MultiCompletionReporter) {
                int countOfReporters = ((MultiCompletionReporter)pReporter).getCountOfReporters();
                tProgressDescriptionArray = new String[countOfReporters];
                tProgressBarInfoTextArray = new String[countOfReporters];
                tProgressBarCompletedPercentArray = new double[countOfReporters];
                for (int i = 0; i < countOfReporters; i++) {
                    ProgressReporter reporter = ((MultiCompletionReporter)pReporter).getProgress(i);
                    Pair<String, Double> infoPair = getProgressInfo(reporter, numberFormatter, bundle);
                    tProgressBarInfoTextArray[i] = infoPair.mFirst;
                    tProgressBarCompletedPercentArray[i] = infoPair.mSecond;
                    tProgressDescriptionArray[i] = reporter.getDescription(bundle);
                }
            } else {
                // A plain reporter is sent in the same array shape with one entry, so the client
                // handles both cases alike.
                tProgressDescriptionArray = new String[1];
                tProgressBarInfoTextArray = new String[1];
                tProgressBarCompletedPercentArray = new double[1];
                Pair<String, Double> infoPair = getProgressInfo(pReporter, numberFormatter, bundle);
                tProgressBarInfoTextArray[0] = infoPair.mFirst;
                tProgressBarCompletedPercentArray[0] = infoPair.mSecond;
                tProgressDescriptionArray[0] = pReporter.getDescription(bundle);
            }
            result.writeStringArray(PROGRESS_DESCRIPTION, tProgressDescriptionArray);
            result.writeStringArray(PROGRESS_BAR_INFO_TEXT, tProgressBarInfoTextArray);
            result.writeDoubleArray(PROGRESS_BAR_COMPLETED_PERCENT, tProgressBarCompletedPercentArray);
        }
        return result;
    }

    /**
     * Gathers the info about a progress to be updated in an incarnation of the progress bar.
     *
     * @param aReporter Progress reporter object being read.
     * @param aFormatter    Number formatter to use.
     * @param aBundle   Resources bundle.
     * @return  Pair where first param is info (suffix) text and second is the percent indication for the width of the
     *  corresponding progress bar.
     */
    private Pair<String,Double> getProgressInfo(ProgressReporter aReporter, NumberFormat aFormatter, ResourceBundle aBundle)
    {
        double percentDone;
        String infoText;
        // Elapsed time is truncated to whole seconds, so a process younger than one second has
        // zero elapsed seconds.
        long startTime = aReporter.getStartTime();
        long elapsedTime = System.currentTimeMillis() - startTime;
        long elapsedTimeS = elapsedTime / 1000L;
        if (aReporter instanceof CompletionReporter) {
            double progress = ((CompletionReporter)aReporter).getProgress();
            // getProgress is treated as a fraction of 1. Total time is estimated as elapsed
            // seconds divided by that fraction, and the remaining time is the difference. Example:
            // 30 s elapsed at 0.25 gives 120 s total and 90 s remaining.
            long forecastedElapsedTime = (long)(elapsedTimeS / progress);
            long forecastedTime = forecastedElapsedTime - elapsedTimeS;
            // Converts the fraction to a percent, so 0.25 becomes 25.0; this value is both
            // formatted into the text and returned as the bar width.
            progress = progress * 10000D / 100; // progress * 100
            StringBuilder sb = new StringBuilder()
                    .append(aFormatter.format(progress))
                    .append('%');
            // Under a minute, plain seconds are shown. The text is HTML, so a non-breaking space
            // entity separates the percent from the remaining time.
            if (forecastedTime < 60) {
                sb.append("&nbsp;(");
                sb.append(MessageFormat.format(aBundle.getString("progress.msg.secondsRemaining"), forecastedTime));
                sb.append(')');
            } else {
                // Continuing the example, 90 s gives 1 minute and 30 seconds, shown zero-padded as
                // "01:30".
                long tMinutes = (long)Math.floor(forecastedTime / 60D);
                long tSeconds = forecastedTime - tMinutes * 60;
                if (tMinutes < 60) {
                    sb.append("&nbsp;(");
                    String tMinutesStr = tMinutes < 10 ? new StringBuilder().append('0').append(tMinutes).toString()
                            : String.valueOf(tMinutes);
                    String tSecondsStr = tSeconds < 10 ? new StringBuilder().append('0').append(tSeconds).toString()
                            : String.valueOf(tSeconds);
                    sb.append(MessageFormat.format(aBundle.getString("progress.msg.minutesRemaining"),
                            tMinutesStr + ":" + tSecondsStr));
                    sb.append(')');
                } else if (tMinutes < 24 * 60) {
                    long tHours = (long)Math.floor(tMinutes / 60D);
                    tMinutes = tMinutes - tHours * 60;
                    String tHoursStr = tHours < 10 ? new StringBuilder().append('0').append(tHours).toString()
                            : String.valueOf(tHours);
                    String tMinutesStr = tMinutes < 10 ? new StringBuilder().append('0').append(tMinutes).toString()
                            : String.valueOf(tMinutes);
                    sb.append("&nbsp;(");
                    sb.append(MessageFormat.format(aBundle.getString("progress.msg.hoursRemaining"),
                            tHoursStr + ":" + tMinutesStr));
                    sb.append(')');
                } // otherwise no remaining time is shown
            }

            infoText = sb.toString();
            percentDone = progress;
        } else {
            infoText = "";
            // Clamped to at least one second, so the first value from the curve below is about 16
            // rather than 0.
            if (elapsedTimeS <= 0) {
                elapsedTimeS = 1;
            }
            // no known completion - approach 100% asymptotically with elapsed time
            percentDone = (int)Math.round(100 * (1.0 - 1D / Math.sqrt(Math.sqrt(elapsedTimeS + 1))));
            if (aReporter instanceof ActivityReporter) {
                String unitDescription = ((ActivityReporter)aReporter).getWorkUnitDescription();
                long units = ((ActivityReporter)aReporter).getWorkUnits();
                StringBuilder sb = new StringBuilder();
                sb.append("&nbsp;");
                // Work units are shown only when the count is non-negative and a description is
                // set. The description is used as a bundle key; otherwise the text is just a
                // non-breaking space.
                if (units > -1 && unitDescription != null) {
                    sb.append(aFormatter.format(units)).append("&nbsp;").append(aBundle.getString(unitDescription));
                }
                infoText = sb.toString();
            }
        }

        return new Pair<String, Double>(infoText, percentDone);
    }
}
