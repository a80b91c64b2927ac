#!/usr/bin/env bash
# Starts the service with its stand-ins (not part of the product): the printer on a socat pty pair,
# the OFD, OISM and OKP servers on 127.0.0.2:7777, 127.0.0.3:7778 and 127.0.0.4:7779.
# The POS end of the virtual port is /tmp/quaterix-demo/pos. Build first with `mvn verify`.
# Usage: stubs/run.sh [channel|jar|local]   (agent: TCP channel, AgentService.jar, or local class)
set -euo pipefail
cd "$(dirname "$0")/.."
home=/tmp/quaterix-demo
rm -rf "$home" && mkdir -p "$home"
cp stubs/QuateRix.ini "$home/"
classpath=target/quaterix.jar
case "${1:-}" in
    channel) sed -i 's/^start_agent=.*/start_agent=true/' "$home/QuateRix.ini" ;;
    jar) sed -i 's/^start_agent=.*/start_agent=true/' "$home/QuateRix.ini"
         jar cfe "$home/AgentService.jar" ru.vallera.agent.agentMain.AgentServiceStarter \
             -C target/test-classes ru/vallera/agent/agentMain ;;
    local) sed -i 's/^start_agent=.*/start_agent=local/' "$home/QuateRix.ini"
           classpath="$classpath:target/test-classes" ;;
esac
trap 'kill $(jobs -p) 2>/dev/null' EXIT
socat pty,raw,echo=0,link="$home/phys" pty,raw,echo=0,link="$home/printer" &
socat pty,raw,echo=0,link="$home/virt" pty,raw,echo=0,link="$home/pos" &
sleep 1
java -cp target/test-classes org.quaterix.stubs.ServerStandIn 127.0.0.2:7777 127.0.0.3:7778 127.0.0.4:7779 \
    > "$home/servers.txt" 2>&1 &
java -cp target/test-classes org.quaterix.stubs.PrinterStandIn "$home/printer" 0491000000012345 7777 7778 \
    > "$home/printer.txt" 2>&1 &
java -cp "$classpath" org.quaterix.Main "$home"
