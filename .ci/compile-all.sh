#!/usr/bin/env bash
# Developer aid: compiles every own source (pieces A.N.java left out) with the stand-ins in one javac run and
# keeps going past errors, so the missing symbols can be listed. Usage: .ci/compile-all.sh OUTDIR
set -u
here=$(cd "$(dirname "$0")/.." && pwd)
out=${1:?OUTDIR}
mkdir -p "$out/classes"
JAVA_HOME=${JAVA_HOME:-$(ls -d /usr/lib/jvm/temurin-25-jdk-* | head -1)}
cp=$(cat "$here/.ci/classpath.txt" 2>/dev/null)
if [ -z "$cp" ]; then
  (cd "$here" && JAVA_HOME=$JAVA_HOME mvn -B -q dependency:build-classpath -Dmdep.outputFile=.ci/classpath.txt >/dev/null)
  cp=$(cat "$here/.ci/classpath.txt")
fi
find "$here/src/main/java" "$here/stubs" -name '*.java' ! -regex '.*\.[0-9]+\.java' > "$out/sources.txt"
"$JAVA_HOME/bin/javac" -J-Xmx8g -J-Xss8m --release 21 -proc:none -encoding UTF-8 -nowarn -implicit:none \
  -Xmaxerrs 100000 -XDshould-stop.ifError=FLOW -d "$out/classes" -cp "$cp" @"$out/sources.txt" > "$out/errors.txt" 2>&1
echo "javac exit $?" >> "$out/errors.txt"
grep -oE '^[^ :]+\.java:[0-9]+: error' "$out/errors.txt" | sed -E 's/:[0-9]+: error//' | sed "s|$here/||" | sort | uniq -c | sort -rn > "$out/summary.txt"
echo "$(grep -c ': error:' "$out/errors.txt") errors in $(wc -l < "$out/summary.txt") files; see $out/errors.txt"
