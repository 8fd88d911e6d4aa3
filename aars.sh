#!/usr/bin/env bash
# Run by the pom at generate-sources. Maven puts no AAR on a class path, so this brings in the
# AndroidX side, kept in the pom's "aars" profile: every jar's and AAR's classes into target/classes,
# then one aapt run over the app's res and every AAR's res, which gives the resource table that
# Robolectric reads and the libraries' R classes (the app keeps its own com.example.R).
set -euo pipefail
cd "$(dirname "$0")"
out=target/aars
if [ -f $out/done ] && [ -z "$(find pom.xml aars.sh src/main/AndroidManifest.xml src/main/res -newer $out/done)" ]; then
    exit 0
fi
rm -rf $out && mkdir -p $out/lib $out/x $out/gen target/classes
repo=$HOME/.m2/repository

# The tree reads POMs only; keep the highest version of each group:artifact of the Android side.
mvn -q -B -P aars org.apache.maven.plugins:maven-dependency-plugin:3.8.1:tree -DoutputFile=$PWD/$out/tree.txt
deps=""
for ga_v in $(grep -oE '[A-Za-z0-9._-]+:[A-Za-z0-9._-]+:(jar|aar):[^:]+' $out/tree.txt \
        | grep -E '^(androidx\.|org\.jetbrains\.kotlinx:(kotlinx-serialization-core-jvm|kotlinx-coroutines-test-jvm|atomicfu-jvm):|org\.hamcrest:hamcrest-library:)' \
        | awk -F: '{print $1":"$2" "$4}' | sort -k1,1 -k2,2V | awk '{v[$1]=$2} END {for (k in v) print k":"v[k]}'); do
    IFS=: read -r g a v <<< "$ga_v"
    # AndroidX POMs name their AAR dependencies as jars: the POM's own packaging is the real type.
    type=$(sed -n 's:.*<packaging>\(.*\)</packaging>.*:\1:p' "$repo/${g//.//}/$a/$v/$a-$v.pom" | head -1)
    [ "${type:-jar}" = pom ] && continue
    deps+="<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>${type:-jar}</type>"
    deps+="<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
done
cat > $out/pom.xml <<EOF
<project><modelVersion>4.0.0</modelVersion><groupId>local</groupId><artifactId>aars</artifactId><version>1</version>
<dependencies>$deps</dependencies></project>
EOF
mvn -q -B -f $out/pom.xml org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy-dependencies \
    -Dmdep.prependGroupId=true -DoutputDirectory=$PWD/$out/lib

res=() packages=()
for f in $out/lib/*; do
    name=$(basename "$f")
    if [[ $name == *.aar ]]; then
        d=$out/x/${name%.aar}
        unzip -qo "$f" -d "$d"
        [ -f "$d/classes.jar" ] && unzip -qqo "$d/classes.jar" -d target/classes -x 'module-info.class' 'META-INF/versions/*' >/dev/null
        packages+=("$(sed -n 's:.*package="\([^"]*\)".*:\1:p' "$d/AndroidManifest.xml" | head -1)")
        if [ -d "$d/res" ]; then
            # aapt 10 knows neither <id name=.../> nor android:lStar.
            find "$d/res" -name '*.xml' -exec sed -i -e 's:<id name=:<item type="id" name=:g' -e '/android:lStar/d' {} +
            res+=(-S "$d/res")
        fi
    else
        unzip -qqo "$f" -d target/classes -x 'module-info.class' 'META-INF/versions/*' >/dev/null
    fi
done

# Debian's framework (API 29) has no android:dataExtractionRules; Robolectric reads the real manifest.
sed '/android:dataExtractionRules/d' src/main/AndroidManifest.xml > $out/AndroidManifest.xml
aapt package -f -m --auto-add-overlay -M $out/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -J $out/gen -F $out/app.ap_
rm $out/gen/com/example/R.java
javac -nowarn -d target/classes $(find $out/gen -name R.java)

mkdir -p target/classes/com/android/tools
cat > target/classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$out/app.ap_
android_custom_package=com.example
EOF
touch $out/done
