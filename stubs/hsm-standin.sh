#!/usr/bin/env bash
# Starts the HSM console stand-in (stubs/hsmstandin, built by `mvn -B package`) under socat on a
# pseudo-terminal linked at LINK (default /dev/COM1), so that the project opens it like a serial
# port. Usage: stubs/hsm-standin.sh PS9000|RG7000|CM250|RG8000 [LINK] [key=value ...]
# Settings: state=online|offline|secure officer1=PIN officer2=PIN cardpin=PIN card=HEX|none[,...] lmk=HEX
set -eu
here=$(cd "$(dirname "$0")/.." && pwd)
dialect=${1:?usage: hsm-standin.sh PS9000|RG7000|CM250|RG8000 [LINK] [key=value ...]}
shift
link=/dev/COM1
if [ $# -gt 0 ] && [[ $1 != *=* ]]; then
  link=$1
  shift
fi
command="java -cp $here/target/classes hsmstandin.HsmStandIn $dialect"
[ $# -eq 0 ] || command="$command $*"
# socat reads a comma as the end of the address, so commas in settings are escaped.
exec socat PTY,link="$link",raw,echo=0 EXEC:"${command//,/\\,}"
