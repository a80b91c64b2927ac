#!/usr/bin/env bash
# Starts the service with its stand-ins (not part of the product): the printer on a socat pty pair,
# the OFD, OISM and OKP servers on 127.0.0.2:7777, 127.0.0.3:7778 and 127.0.0.4:7779.
# The POS end of the virtual port is /tmp/quaterix-demo/pos. Build first with `mvn verify`.
# Usage: stubs/run.sh [channel|jar|local] [two] [tcp] [serial]
#   agent: TCP channel, AgentService.jar, or local class; two: a second printer (POS end pos2);
#   tcp: the POS over TCP on 127.0.0.1:50001; serial: the printer's port found by its serial number
#   through the link /dev/ttyACM9 (needs root).
# stubs/run.sh replug (from another shell, while it runs) pulls the printer's pty and makes it again.
set -euo pipefail
cd "$(dirname "$0")/.."
home=/tmp/quaterix-demo
pty() {
    socat pty,raw,echo=0,link="$home/$1" pty,raw,echo=0,link="$home/$2" &
}
if [ "${1:-}" = replug ]; then
    pkill -f "link=$home/phys " || true
    sleep 2
    pty phys printer
    disown
    exit 0
fi
rm -rf "$home" && mkdir -p "$home"
cp stubs/QuateRix.ini "$home/"
classpath=target/quaterix.jar
devlink=
trap 'kill $(jobs -p) 2>/dev/null; pkill -f "link=$home/" || true; [ -z "$devlink" ] || rm -f "$devlink"' EXIT
pty phys printer
pty virt pos
sleep 1
for mode in "$@"; do
    case "$mode" in
        channel) sed -i 's/^start_agent=.*/start_agent=true/' "$home/QuateRix.ini" ;;
        jar) sed -i 's/^start_agent=.*/start_agent=true/' "$home/QuateRix.ini"
             jar cfe "$home/AgentService.jar" ru.vallera.agent.agentMain.AgentServiceStarter \
                 -C target/test-classes ru/vallera/agent/agentMain ;;
        local) sed -i 's/^start_agent=.*/start_agent=local/' "$home/QuateRix.ini"
               classpath="$classpath:target/test-classes" ;;
        two) pty phys2 printer2
             pty virt2 pos2
             sleep 1
             printf 'physical_port2=%s\nvirtual_port2=%s\n' "$home/phys2" "$home/virt2" >> "$home/QuateRix.ini"
             java -cp target/test-classes org.quaterix.stubs.PrinterStandIn "$home/printer2" 0491000000000002 7777 7778 \
                 > "$home/printer2.txt" 2>&1 & ;;
        tcp) printf 'start_pos_ip=true\npos_tcp_port=50001\nvirtual_port_out=%s\n' "$home/pos" >> "$home/QuateRix.ini" ;;
        serial) devlink=/dev/ttyACM9
                ln -sfn "$home/phys" "$devlink"
                sed -i 's|^physical_port=.*|physical_port=/dev/ttyACM99|' "$home/QuateRix.ini"
                printf 'fast_start=false\nfr_serial_number=0491000000012345\n' >> "$home/QuateRix.ini" ;;
        *) echo "unknown mode $mode" >&2; exit 2 ;;
    esac
done
java -cp target/test-classes org.quaterix.stubs.ServerStandIn 127.0.0.2:7777 127.0.0.3:7778 127.0.0.4:7779 \
    > "$home/servers.txt" 2>&1 &
java -cp target/test-classes org.quaterix.stubs.PrinterStandIn "$home/printer" 0491000000012345 7777 7778 \
    > "$home/printer.txt" 2>&1 &
java -cp "$classpath" org.quaterix.Main "$home"
