#!/bin/sh
# Starts or stops the server: Server.sh start|stop
. "#TODO:TOMCAT_HOME/commands/SetConfig.sh"
CP="$TOMCAT_HOME/lib/*"
case "$1" in
	start) exec java $JAVA_OPTS -cp "$CP" -Dtomcat.ini="$TOMCAT_HOME/conf/tomcat.ini" -Dcatalina.home="$TOMCAT_HOME" -Dmitevik.hub.home="$TOMCAT_HOME/hub" -Dmitevik.trk.home="$TOMCAT_HOME/trk" -Dmitevik.lui.home="$TOMCAT_HOME/lui" com.mitevik.lib.servlet.TomcatStarter start ;;
	stop) exec java -cp "$CP" -Dtomcat.ini="$TOMCAT_HOME/conf/tomcat.ini" com.mitevik.lib.servlet.TomcatStopper ;;
	*) echo "Usage: Server.sh start|stop"; exit 1 ;;
esac
