#!/bin/bash
# Builds and starts the server suite on this machine, stops it, or checks it: bin/suite.sh start|stop|check
#   start: compiles, installs a server root under target/suite with the setup (headless, first start
#          only), starts MariaDB (LUI's system database), GreenMail (the mail server) and the list
#          server stand-in on free local ports, then Tomcat through TomcatStarter, and waits until
#          /hub answers and LUI runs.
#   stop:  stops Tomcat through TomcatStopper, then the list server stand-in, the mail server and
#          the database.
#   check: starts the suite, checks that the HUB's RMI registry answers, LUI runs, /hub and /lui show
#          their login forms and TRK's open-up URL answers with an image, and stops the suite again.
# The HUB's administrator password is $SUITE_ADMIN_PASSWORD, else one made at the first start
# (saved in target/suite-run/admin-password).
set -Eeuo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
ROOT=$T/suite          # server root, as the setup lays it out
RUN=$T/suite-run       # ports, pid files, logs of the database and the mail server
GREENMAIL=com.icegreen:greenmail-standalone:2.0.1
# The exports that the build gives javac, and the opens that Tomcat 8 needs on Java 9 and later
JAVA_FLAGS="--add-exports=java.base/jdk.internal.loader=ALL-UNNAMED --add-exports=java.security.jgss/sun.security.krb5=ALL-UNNAMED
	--add-exports=java.base/sun.security.tools.keytool=ALL-UNNAMED --add-opens=java.base/java.lang=ALL-UNNAMED
	--add-opens=java.base/java.io=ALL-UNNAMED --add-opens=java.base/java.util=ALL-UNNAMED
	--add-opens=java.base/java.util.concurrent=ALL-UNNAMED --add-opens=java.rmi/sun.rmi.transport=ALL-UNNAMED"
CP="$T/suite-lib/*"
TOOL_CP="$CP:$T/suite-run/tool"

# free_port: a free local port that no ports file of this run names yet (each is written as soon as it is chosen,
# before its server listens), so no port goes to two servers
free_port() {
	python3 - "$RUN/ports" "$RUN/ports.new" "$RUN/pebble/ports" <<-'PY'
		import os, socket, sys
		named = {l.split("=", 1)[1].strip() for f in sys.argv[1:] if os.path.exists(f) for l in open(f) if "=" in l}
		while True:
		    s = socket.socket(); s.bind(("127.0.0.1", 0)); port = str(s.getsockname()[1]); s.close()
		    if port not in named:
		        print(port); break
	PY
}

# set_ini FILE KEY VALUE: sets one key of an ini file
set_ini() {
	sed -i "/^$2=/d" "$1"
	printf '%s=%s\r\n' "$2" "$3" >>"$1"
}

# fail MESSAGE: stops what was started and ends with an error
fail() {
	echo "$1"
	stop
	exit 1
}

# run_setup COMMAND... -- ANSWER...: runs the headless setup and types each answer when it prompts ("] >" or a
# line "> "); it reads every answer from the console anew, so an answer typed early would be lost
run_setup() {
python3 - "$RUN/setup.log" "$@" <<'PY'
import subprocess, sys
log, end = sys.argv[1], sys.argv.index("--")
command, answers = sys.argv[2:end], sys.argv[end + 1:]
setup = subprocess.Popen(command, stdin=subprocess.PIPE, stdout=subprocess.PIPE, stderr=subprocess.STDOUT)
output = b""
with open(log, "wb") as out:
    for c in iter(lambda: setup.stdout.read(1), b""):
        out.write(c)
        output = output[-2:] + c
        if answers and (output.endswith(b"] >") or output == b"\n> "):
            setup.stdin.write((answers.pop(0) + "\n").encode())
            setup.stdin.flush()
sys.exit(setup.wait())
PY
}

install() {
	# What an unfinished install left is laid out anew
	rm -rf "$ROOT" "$RUN/db"
	mkdir -p "$RUN"
	rm -f "$RUN/ports.new"
	for p in HTTP_PORT SHUTDOWN_PORT RMI_PORT COMM_PORT DB_PORT SMTP_PORT MAIL_API_PORT; do
		echo "$p=$(free_port)" >>"$RUN/ports.new"
	done
	. "$RUN/ports.new"
	ADMIN_PASSWORD=${SUITE_ADMIN_PASSWORD:-$(python3 -c 'import secrets; print("Ad-" + secrets.token_hex(6) + "Z9")')}
	printf '%s\n' "$ADMIN_PASSWORD" >"$RUN/admin-password"
	chmod 600 "$RUN/admin-password"

	echo "Installing the server root in $ROOT (setup, headless) ..."
	run_setup java -cp "$CP" com.mitevik.setup.alone.OakInstaller -headless -root:"$T/classes/com/mitevik/setup/alone/root" \
		-- "" "$ROOT" S O "$ADMIN_PASSWORD" "" N localhost "$HTTP_PORT" N N N N Y "" "" || true
	[ -f "$ROOT/hub/hub.ini" ] || fail "The setup failed, see $RUN/setup.log"

	# One JVM: HUB, TRK and LUI share one RMI port
	set_ini "$ROOT/conf/tomcat.ini" ShutdownPort "$SHUTDOWN_PORT"
	set_ini "$ROOT/conf/tomcat.ini" BindAddress 127.0.0.1
	set_ini "$ROOT/hub/hub.ini" RMIPort "$RMI_PORT"
	set_ini "$ROOT/trk/tracker.ini" RMIPort "$RMI_PORT"
	set_ini "$ROOT/trk/tracker.ini" HubRMIPort "$RMI_PORT"
	set_ini "$ROOT/lui/lui.ini" RMIPort "$RMI_PORT"
	set_ini "$ROOT/lui/lui.ini" HubRMIPort "$RMI_PORT"
	set_ini "$ROOT/lui/lui.ini" TrackerRMIPort "$RMI_PORT"

	# LUI's system database
	mariadb-install-db --no-defaults --datadir="$RUN/db" --auth-root-authentication-method=normal >"$RUN/db-install.log" 2>&1
	start_db
	mariadb --no-defaults -h127.0.0.1 -P"$DB_PORT" -uroot -e "CREATE DATABASE lui;
		CREATE USER 'lui'@'localhost' IDENTIFIED BY 'lui-suite'; GRANT ALL ON lui.* TO 'lui'@'localhost';"
	mkdir -p "$ROOT/hub/hubreg"
	java -cp "$TOOL_CP" $JAVA_FLAGS SuiteTool settings "$ROOT/hub/hubreg" "$DB_PORT" lui lui lui-suite "$SMTP_PORT" "$COMM_PORT" "$HTTP_PORT" \
		>>"$RUN/setup.log" 2>&1
	# Only a finished install is used by the next start
	mv "$RUN/ports.new" "$RUN/ports"
}

# pebble, Debian's ACME test server, which the HUB orders its TLS certificates from: installed when missing, on
# free local ports (target/suite-run/pebble/ports), with a test CA of its own that the suite's JVM trusts (a trust
# store under target/suite-run/pebble); ACME_FLAGS point the HUB's ACME server setting (acme.serverURL) at it, and it
# sends its HTTP challenges to Tomcat's port. It keeps no state: each start has a new one, and the HUB forgets the ACME
# account and certificates of the earlier one.
start_pebble() {
	if ! command -v pebble >/dev/null 2>&1 || ! command -v openssl >/dev/null 2>&1; then
		apt-get update -qq
		DEBIAN_FRONTEND=noninteractive apt-get install -y -qq pebble openssl >/dev/null
	fi
	P=$RUN/pebble
	if [ ! -f "$P/ports" ]; then
		mkdir -p "$P"
		openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=Suite ACME test CA" \
			-keyout "$P/ca-key.pem" -out "$P/ca.pem" 2>/dev/null
		openssl req -newkey rsa:2048 -nodes -subj /CN=localhost -keyout "$P/key.pem" -out "$P/cert.csr" 2>/dev/null
		openssl x509 -req -in "$P/cert.csr" -CA "$P/ca.pem" -CAkey "$P/ca-key.pem" -CAcreateserial -days 3650 \
			-extfile <(printf 'subjectAltName=DNS:localhost,IP:127.0.0.1') -out "$P/cert.pem" 2>/dev/null
		cp -L "$(dirname "$(readlink -f "$(command -v java)")")/../lib/security/cacerts" "$P/truststore"
		chmod u+w "$P/truststore"
		keytool -importcert -noprompt -alias suite-acme-ca -file "$P/ca.pem" -keystore "$P/truststore" -storepass changeit \
			>/dev/null 2>&1
		for p in ACME_PORT ACME_MANAGEMENT_PORT ACME_TLS_PORT; do
			echo "$p=$(free_port)" >>"$P/ports"
		done
	fi
	. "$P/ports"
	# what the HUB ordered from the pebble of an earlier start is unknown to this one
	java -cp "$TOOL_CP" $JAVA_FLAGS SuiteTool acme "$ROOT/hub/hubreg" >>"$RUN/setup.log" 2>&1
	rm -f "$ROOT/work/acme.keystore"
	cat >"$P/pebble.json" <<-EOF
		{"pebble": {"listenAddress": "127.0.0.1:$ACME_PORT", "managementListenAddress": "127.0.0.1:$ACME_MANAGEMENT_PORT",
		 "certificate": "$P/cert.pem", "privateKey": "$P/key.pem", "httpPort": $HTTP_PORT, "tlsPort": $ACME_TLS_PORT,
		 "ocspResponderURL": "", "externalAccountBindingRequired": false}}
	EOF
	PEBBLE_VA_NOSLEEP=1 PEBBLE_WFE_NONCEREJECT=0 pebble -config "$P/pebble.json" >"$RUN/pebble.log" 2>&1 &
	echo $! >"$RUN/pebble.pid"
	for i in $(seq 1 30); do
		curl -sf --cacert "$P/ca.pem" "https://localhost:$ACME_PORT/dir" >/dev/null && break
		[ "$i" = 30 ] && fail "pebble did not start, see $RUN/pebble.log"
		sleep 1
	done
	# the ACME clients' keystore trusts the root that issues pebble's certificates, as the JDK trusts a public CA's
	curl -sf --cacert "$P/ca.pem" "https://localhost:$ACME_MANAGEMENT_PORT/roots/0" >"$P/root.pem"
	keytool -importcert -noprompt -alias pebble-root -file "$P/root.pem" -keystore "$ROOT/work/acme.keystore" \
		-storepass nopassword >/dev/null 2>&1
	ACME_FLAGS="-Dacme.serverURL=https://localhost:$ACME_PORT/dir -Djavax.net.ssl.trustStore=$P/truststore -Djavax.net.ssl.trustStorePassword=changeit"
}

start_db() {
	[ "$(id -u)" = 0 ] && DB_USER="--user=root" || DB_USER=""
	mariadbd --no-defaults --datadir="$RUN/db" --socket="$RUN/db.sock" --pid-file="$RUN/db.pid" \
		--bind-address=127.0.0.1 --port="$DB_PORT" $DB_USER >"$RUN/db.log" 2>&1 &
	for i in $(seq 1 60); do
		mariadb-admin --no-defaults -h127.0.0.1 -P"$DB_PORT" -uroot ping >/dev/null 2>&1 && return
		sleep 1
	done
	fail "MariaDB did not start, see $RUN/db.log"
}

# The list server stand-in (stubs/java/listserverstandin): on the first start that has none, a free
# port (LSV_PORT in the ports file), its accounts and settings and the two sample classic lists in
# $RUN/listserv, and its connection in the HUB's registry (SuiteTool listserv, with Tomcat stopped).
# Its external host name resolves to this machine: LUI's demo mode mails its jobs to port 25 there,
# the stand-in's mail interface.
LSV=$RUN/listserv
LSV_HOST=localhost
install_listserv() {
	LSV_PORT=$(free_port)
	local client_password pm_password id
	client_password=$(python3 -c 'import secrets; print(secrets.token_hex(8))')
	pm_password=$(python3 -c 'import secrets; print(secrets.token_hex(8))')
	id=$(java -cp "$TOOL_CP" $JAVA_FLAGS SuiteTool listserv "$ROOT/hub/hubreg" "$LSV_PORT" "$LSV_HOST" \
		"lui@$LSV_HOST" "$client_password" "postmaster@$LSV_HOST" "$pm_password" 2>>"$RUN/setup.log" | sed -n 's/^INSTANCE_ID=//p')
	[ -n "$id" ] || fail "The list server stand-in's settings could not be stored, see $RUN/setup.log"
	mkdir -p "$LSV/lists"
	cp stubs/java/listserverstandin/lists/*.list "$LSV/lists/"
	# LUI's database (as install made it) is the stand-in's database server MAESTRODB_<LUI's instance ID>
	cat >"$LSV/settings.new" <<-EOF
		port=$LSV_PORT
		data=$LSV
		host=$LSV_HOST
		client=lui@$LSV_HOST
		client.password=$client_password
		postmaster=postmaster@$LSV_HOST
		postmaster.password=$pm_password
		smtp.host=127.0.0.1
		smtp.port=$SMTP_PORT
		daily.limit=10000
		mail.port=25
		db.MAESTRODB_$id.url=jdbc:mysql://127.0.0.1:$DB_PORT/lui?useUnicode=true&characterEncoding=UTF-8&useSSL=false&allowPublicKeyRetrieval=true
		db.MAESTRODB_$id.user=lui
		db.MAESTRODB_$id.password=lui-suite
	EOF
	mv "$LSV/settings.new" "$LSV/settings.properties"
	echo "LSV_PORT=$LSV_PORT" >>"$RUN/ports"
}

start_listserv() {
	# one installed for another host name (before the mail interface) is installed anew
	grep -qx "host=$LSV_HOST" "$LSV/settings.properties" 2>/dev/null || install_listserv
	java -cp "$CP" listserverstandin.ListServerStandIn "$LSV/settings.properties" >"$RUN/listserv.log" 2>&1 &
	echo $! >"$RUN/listserv.pid"
	for i in $(seq 1 30); do
		(exec 3<>"/dev/tcp/127.0.0.1/$LSV_PORT") 2>/dev/null && return
		sleep 1
	done
	fail "The list server stand-in did not start, see $RUN/listserv.log"
}

start() {
	if [ -f "$RUN/tomcat.pid" ] && kill -0 "$(cat "$RUN/tomcat.pid")" 2>/dev/null; then
		echo "The suite runs already; stop it with: bin/suite.sh stop"
		exit 1
	fi
	trap 'fail "The start failed"' ERR
	echo "Building ..."
	mvn -B -q compile
	rm -rf "$T/suite-lib"
	mvn -B -q dependency:copy-dependencies -DincludeScope=runtime -DoutputDirectory="$T/suite-lib"
	jar cf "$T/suite-lib/suite-classes.jar" -C "$T/classes" .
	mvn -B -q dependency:copy -Dartifact=$GREENMAIL -DoutputDirectory="$RUN"
	mkdir -p "$RUN/tool"
	javac -nowarn -cp "$CP" -d "$RUN/tool" bin/SuiteTool.java

	if [ -f "$RUN/ports" ]; then
		. "$RUN/ports"
		start_db
	else
		install
	fi
	# LUI's login as an account with an administrator's password: the HUB offers it as lui.ini allows it
	java -cp "$TOOL_CP" $JAVA_FLAGS SuiteTool impostor "$ROOT/hub/hubreg" "$ROOT/lui/lui.ini" >>"$RUN/setup.log" 2>&1

	# The web applications and Tomcat's default web.xml
	mkdir -p "$ROOT/webapps" "$ROOT/work"
	for c in hub trk lui list ROOT; do
		rm -rf "$ROOT/webapps/$c"
		cp -r "src/main/webapp/$c" "$ROOT/webapps/$c"
	done
	cp src/main/webapp/conf/web.xml src/main/webapp/conf/context.xml "$ROOT/conf/"

	# the mail server's IMAP port, where a mailbox is read (user and password: the mail address)
	[ -n "${IMAP_PORT:-}" ] || { IMAP_PORT=$(free_port); echo "IMAP_PORT=$IMAP_PORT" >>"$RUN/ports"; }
	java -Dgreenmail.smtp.hostname=127.0.0.1 -Dgreenmail.smtp.port="$SMTP_PORT" -Dgreenmail.auth.disabled \
		-Dgreenmail.api.hostname=127.0.0.1 -Dgreenmail.api.port="$MAIL_API_PORT" \
		-Dgreenmail.imap.hostname=127.0.0.1 -Dgreenmail.imap.port="$IMAP_PORT" \
		-jar "$RUN"/greenmail-standalone-*.jar >"$RUN/mail.log" 2>&1 &
	echo $! >"$RUN/mail.pid"
	start_listserv
	start_pebble

	java -cp "$CP" $JAVA_FLAGS $ACME_FLAGS -Dtomcat.ini="$ROOT/conf/tomcat.ini" -Dcatalina.home="$ROOT" \
		-Dmitevik.hub.home="$ROOT/hub" -Dmitevik.trk.home="$ROOT/trk" -Dmitevik.lui.home="$ROOT/lui" \
		com.mitevik.lib.servlet.TomcatStarter start >"$ROOT/work/server.out" 2>&1 &
	echo $! >"$RUN/tomcat.pid"

	echo "Starting Tomcat (log: $ROOT/work/server.out) ..."
	for i in $(seq 1 120); do
		if java -cp "$TOOL_CP" $JAVA_FLAGS SuiteTool check "$RMI_PORT" >/dev/null 2>&1; then
			echo "The suite runs:"
			echo "  LUI:  http://localhost:$HTTP_PORT/lui/"
			echo "  HUB:  http://localhost:$HTTP_PORT/hub/  (admin, password in $RUN/admin-password)"
			echo "  TRK:  http://localhost:$HTTP_PORT/trk/"
			echo "  mail: SMTP 127.0.0.1:$SMTP_PORT, IMAP 127.0.0.1:$IMAP_PORT, database: MariaDB 127.0.0.1:$DB_PORT"
			echo "  list server stand-in: 127.0.0.1:$LSV_PORT, its mail interface $LSV_HOST:25 (data in $LSV)"
			echo "Stop it with: bin/suite.sh stop"
			return
		fi
		kill -0 "$(cat "$RUN/tomcat.pid")" 2>/dev/null || fail "Tomcat has ended, see $ROOT/work/server.out"
		! grep -q "will NOT START" "$ROOT/work/server.out" || fail "A part did not start, see $ROOT/work/server.out"
		sleep 2
	done
	fail "LUI did not come up, see $ROOT/work/server.out and $ROOT/lui/logs"
}

# stop_pid PIDFILE: ends that process and waits for it
stop_pid() {
	if [ -f "$1" ]; then
		PID=$(cat "$1")
		kill "$PID" 2>/dev/null || true
		for i in $(seq 1 30); do
			kill -0 "$PID" 2>/dev/null || break
			sleep 1
		done
		kill -9 "$PID" 2>/dev/null || true
		rm -f "$1"
	fi
}

stop() {
	trap - ERR
	if [ -f "$RUN/tomcat.pid" ]; then
		timeout 120 java -cp "$CP" -Dtomcat.ini="$ROOT/conf/tomcat.ini" com.mitevik.lib.servlet.TomcatStopper || true
		stop_pid "$RUN/tomcat.pid"
	fi
	stop_pid "$RUN/listserv.pid"
	stop_pid "$RUN/mail.pid"
	stop_pid "$RUN/pebble.pid"
	stop_pid "$RUN/db.pid"
	echo "The suite is stopped."
}

check() {
	start
	trap - ERR
	trap stop EXIT
	URL=http://localhost:$HTTP_PORT
	java -cp "$TOOL_CP" $JAVA_FLAGS SuiteTool check "$RMI_PORT"
	for c in hub lui; do
		PAGE=$(curl -sf "$URL/$c/")
		grep -q 'name="mPassword"' <<<"$PAGE" || { echo "no login form at $URL/$c/"; exit 1; }
		echo "/$c shows its login form"
	done
	TYPE=$(curl -sf -o /dev/null -w '%{content_type}' "$URL/trk/open?ref=z0-0x")
	[ "$TYPE" = image/gif ] || { echo "no image from $URL/trk/open"; exit 1; }
	echo "/trk/open answers with an image"
	echo "Suite check passed."
}

case "${1:-}" in
	start) start ;;
	stop) stop ;;
	check) check ;;
	*) echo "Usage: bin/suite.sh start|stop|check"; exit 1 ;;
esac
