#!/bin/sh
# Stand-in for the instrumentation script: runs redex.py, which runs the instrumentor on the APK,
# then zipaligns the result and, when SIGN=1, signs it with the apksigner flags it was given.
# Usage: instrument_apk.sh <input apk> <output apk> <specs> [apksigner sign flags]
set -eu
if [ "${DEBUG:-}" = 1 ]; then
  set -x
fi
input=$1 output=$2 specs=$3
shift 3
unaligned="$TMPDIR/instrumented-unaligned.apk"
"$REDEX_PY" --config "$REDEX_CONFIG" --instrumentor "$INSTRUMENTOR" --specs "$specs" \
  "$input" "$unaligned"
zipalign -f 4 "$unaligned" "$output"
if [ "${SIGN:-}" = 1 ]; then
  apksigner sign "$@" "$output"
fi
