#!/usr/bin/env bash
set -e
cd "$(dirname "$0")"
repo=$HOME/.m2/repository
mkdir -p target/aar target/gen
# POMs name AARs as jars: fetch each AAR, with an empty zip as the jar.
until out=$(mvn -B -q dependency:list -DoutputFile=target/deps.txt 2>&1); do
  missing=$(grep 'could not be resolved' <<<"$out" | grep -oE '[^ ,]+:jar:[^ ,:]+' | grep -v '^com.oblelor:' | sort -u)
  [ -n "$missing" ] || { echo "$out"; exit 1; }
  for a in $missing; do
    IFS=: read -r g n _ v <<<"$a"
    mvn -B -q dependency:get -Dartifact="$g:$n:$v:aar" -Dtransitive=false
    { printf 'PK\5\6'; head -c 18 /dev/zero; } >"$repo/${g//.//}/$n/$v/$n-$v.jar"
  done
done
res=() pkgs=()
for f in $(awk -F: '/:(aar|jar):/{gsub(/ /,""); print $1, $2, $4}' target/deps.txt | while read -r g n v; do
    f=$repo/${g//.//}/$n/$v/$n-$v.aar; [ -f "$f" ] && echo "$g:${n%-android} $v $f"
  done | sort -k1,1 -k2,2V | awk '{f[$1]=$3} END{for(k in f) print f[k]}'); do
  d=target/aar/$(basename "$f" .aar)
  unzip -qo "$f" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d target/classes
  [ -d "$d/res" ] || continue
  grep -rl -e '<id ' -e 'android:lStar' "$d/res" | xargs -r sed -i 's/<id /<item type="id" /g; /android:lStar/d'
  res+=(-S "$d/res"); pkgs+=($(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2))
done
aapt package -f --auto-add-overlay --non-constant-id -m -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res "${res[@]}" --custom-package androidx.core --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J target/gen -F target/res.apk
mvn -B "$@"
