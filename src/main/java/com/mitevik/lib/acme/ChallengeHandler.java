package com.mitevik.lib.acme;

import com.mitevik.lib.struts.InternalServerException;

import java.util.HashMap;

import org.shredzone.acme4j.Status;
import org.shredzone.acme4j.challenge.Http01Challenge;
import org.shredzone.acme4j.exception.AcmeException;
import org.shredzone.acme4j.exception.AcmeProtocolException;
import org.shredzone.acme4j.exception.AcmeRetryAfterException;

/**
 * Registers itself under its challenge token on construction, so the servlet can find it. close()
 * removes that entry, so use it in try-with-resources around waitForComplete().
 */
public class ChallengeHandler implements AutoCloseable {

    private Http01Challenge mChallenge;
    private volatile boolean mCallbackReceived;

    // constants
    private static final long CALLBACK_WAIT_TIME = 60000;
    private static final long MAX_POLL_ATTEMPTS = 20;
    private static final long POLL_INTERVAL = 3000;

    /**
     * Keyed by challenge token, one handler per token. Duplicates are rejected only by the assert,
     * which runs only when assertions are enabled.
     */
    private static final HashMap<String, ChallengeHandler> CHALLENGE_HANDLERS = new HashMap<String, ChallengeHandler>();
    /**
     * One monitor is shared by all handlers: a callback for any token wakes every waiting handler.
     * Each one then updates and re-checks its own status.
     */
    private static final Object CHALLENGE_WAIT_SYNC = new Object();

    public ChallengeHandler(Http01Challenge challenge) {
        mChallenge = challenge;
        synchronized (CHALLENGE_HANDLERS) {
            assert !CHALLENGE_HANDLERS.containsKey(mChallenge.getToken());
            CHALLENGE_HANDLERS.put(mChallenge.getToken(), this);
        }
    }

    @Override
    public void close() {
        synchronized (CHALLENGE_HANDLERS) {
            CHALLENGE_HANDLERS.remove(mChallenge.getToken());
        }
    }

    public void waitForComplete() throws InternalServerException, AcmeHandler.AcmeClientHandlingException {
        if (isChallengePending()) {
            try {
                // trigger the challenge at the ACME server
                mChallenge.trigger();

                // trigger call is complete, callback should happen now within a few seconds,
                // wait some time before polling
                synchronized (CHALLENGE_WAIT_SYNC) {
                    // Returns early when a callback calls notifyAll, otherwise after 60 s. Success
                    // is not decided here; the status check below does that.
                    CHALLENGE_WAIT_SYNC.wait(CALLBACK_WAIT_TIME);
                }
                // immediate update and check to avoid unnecessary waiting
                mChallenge.update(); // may have registered a callback, no retries for this one

                // check again and throw exception later if we reached expected timeout
                if (isChallengePending() && !mCallbackReceived) {

                    // callback did not reach server in time
                    throw new InternalServerException("ACME HTTP challenge timed out");
                }
            }
            catch (AcmeException e) {
                throw new InternalServerException("Error while triggering ACME HTTP challenge", e);
            }
            catch (AcmeProtocolException e) {
                throw AcmeHandler.handleAcmeProtocolException("Error while triggering ACME HTTP challenge", e);
            }
            catch (InterruptedException e) {
                throw new InternalServerException("Interrupted while waiting for ACME HTTP challenge");
            }

            // attempts counts 3-second units of sleep, not loop passes. The default 3000 ms adds 1
            // and a 9 s Retry-After adds 3, so the budget of 20 is about 60 s of polling.
            long attempts = 0;
            while (isChallengePending()) {

                // initial default time or alternatively the number of millisecond to wait in retry wait
                long retrySeconds = POLL_INTERVAL;
                // Despite its name, retrySeconds holds milliseconds. A Retry-After shorter than
                // 3000 ms still waits the default.
                try {
                    // update the challenge and store status code returned from ACME server
                    mChallenge.update();
                }
                catch (AcmeRetryAfterException e) {

                    // Start on default polling interval and take into account
                    // any requested number of millisecond to wait from the server.
                    retrySeconds = Math.max(retrySeconds, e.getRetryAfter().toEpochMilli() - System.currentTimeMillis());
                }
                catch (AcmeException e) {
                    throw new InternalServerException("Error while updating ACME HTTP challenge", e);
                }
                catch (AcmeProtocolException e) {
                    throw AcmeHandler.handleAcmeProtocolException("Error while updating ACME HTTP challenge", e);
                }

                if (isChallengePending()) {

                    // ensure maximum polling interval
                    attempts += retrySeconds / 3000;
                    if (attempts >= MAX_POLL_ATTEMPTS) {
                        throw new InternalServerException("ACME HTTP challenge timed out");
                    }

                    // wait some time between updates
                    try {
                        Thread.sleep(retrySeconds);
                    }
                    catch (InterruptedException e) {
                        throw new InternalServerException("Interrupted while waiting for ACME HTTP challenge");
                    }
                }
            }
        }

        // check result
        if (mChallenge.getStatus() != Status.VALID) {
            // Any final status other than VALID, including INVALID and DEACTIVATED, is reported
            // with the server's JSON.
            throw new AcmeHandler.AcmeClientHandlingException(
                    mChallenge.getStatus().toString(),
                    mChallenge.getJSON().toString());
        }
    }

    /**
     * Pending means anything except VALID, INVALID or DEACTIVATED, so unknown or processing states
     * keep polling.
     */
    private boolean isChallengePending() {
        Status status = mChallenge.getStatus();
        return status != Status.VALID && status != Status.INVALID && status != Status.DEACTIVATED;
    }

    /**
     * Runs on the servlet request thread. The volatile flag is set before notifying, so the woken
     * thread sees it.
     */
    private String challengeCallback() {
        mCallbackReceived = true;
        synchronized (CHALLENGE_WAIT_SYNC) {
            CHALLENGE_WAIT_SYNC.notifyAll();
        }
        return mChallenge.getAuthorization();
    }

    /**
     * Returns null for an unknown or already closed token; the servlet turns that into a 404.
     */
    public static String challengeCallback(String token) {
        ChallengeHandler handler;
        synchronized (CHALLENGE_HANDLERS) {
            handler = CHALLENGE_HANDLERS.get(token);
        }
        if (handler != null) {
            return handler.challengeCallback();
        }
        return null;
    }

}
