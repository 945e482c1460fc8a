#!/bin/sh
# Settings of the start scripts; the setup writes the install folder here.
TOMCAT_HOME="#TODO:TOMCAT_HOME"
JAVA_OPTS="-Xmx1024m"
export TOMCAT_HOME JAVA_OPTS
