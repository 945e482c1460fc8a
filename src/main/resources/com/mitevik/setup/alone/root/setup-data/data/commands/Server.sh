#!/bin/sh
# Starts or stops the server: Server.sh start|stop
. "#TODO:TOMCAT_HOME/commands/SetConfig.sh"
CP="$TOMCAT_HOME/lib/*"
case "$1" in
	start) exec java $JAVA_OPTS -cp "$CP" -Dtomcat.ini="$TOMCAT_HOME/conf/tomcat.ini" -Dcatalina.home="$TOMCAT_HOME" com.mitevik.lib.servlet.TomcatStarter start ;;
	stop) exec java -cp "$CP" -Dtomcat.ini="$TOMCAT_HOME/conf/tomcat.ini" com.mitevik.lib.servlet.TomcatStopper ;;
	*) echo "Usage: Server.sh start|stop"; exit 1 ;;
esac
