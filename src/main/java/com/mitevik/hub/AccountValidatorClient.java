package com.mitevik.hub;

import com.mitevik.lib.struts.InternalServerException;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 *  This interface is supported by HUB TNG and allows clients to
 *  send configuration changes to HUB.
 */
public interface AccountValidatorClient extends Remote
{
    /**
     *  Adds or deletes an entry in HUB TNGs data export configuration as if it was
     *  entered through the console command line interface (CLI).
     *
     *  @param  id          identifier the job applies to
     *  @param  jobName     the name of the export job
     *  @param  enable      true to enable the job, false to disable it.
     *  @return HTML status report
     */
    public String setJobDataExportState(
        final Integer id,
        final String jobName,
        final boolean enable) throws RemoteException, InternalServerException;

}
