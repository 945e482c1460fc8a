/*
 * Abstract subclass of HostedObjectConversionStepAlterTable that declares no members of its own.
 */
package com.mitevik.lui.hosted.model.it019;

public abstract class HostedObjectConversionStepWithoutDependingListConversion extends HostedObjectConversionStepAlterTable
{
}
