#!/bin/sh
# Run by Maven from the project's root: links src/main/res with Debian's aapt v1 and the AARs in
# target/aar (their classes go to target/classes), keeping the ids of the two committed R.java files.
set -e
T=target
mkdir -p $T/ids/values $T/gen $T/classes $T/test-classes/com/android/tools
S= P=
for a in $T/aar/*.aar; do
    d=${a%.aar}
    rm -rf "$d" && unzip -qo "$a" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $T/classes -x 'META-INF/*'
    if [ -d "$d/res" ]; then
        S="$S -S $d/res"
        P="$P:$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -n 1 | cut -d '"' -f 2)"
    fi
done
# Each field of R.java becomes a public id of the same value; style names take dots for underscores.
awk 'BEGIN { print "<resources>" }
    /class [a-z]+ *\{/ { type = $5 }
    /static int/ { name = $4; id = $6; sub(/;/, "", id); if (type == "style") gsub(/_/, ".", name)
        if (type == "id") print "  <item type=\"id\" name=\"" name "\"/>"
        print "  <public type=\"" type "\" name=\"" name "\" id=\"" id "\"/>" }
    END { print "</resources>" }' src/main/java/com/syvivik/agent/R.java src/main/java/com/syvivik/sdk/R.java \
    > $T/ids/values/public.xml
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S $T/ids -S src/main/res $S \
    -J $T/gen -F $T/resources.ap_ --extra-packages "${P#:}"
# The committed R.java stands.
rm $T/gen/com/syvivik/agent/R.java
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.syvivik.agent\n' \
    "$PWD/$T/resources.ap_" "$PWD/src/main/AndroidManifest.xml" > $T/test-classes/com/android/tools/test_config.properties
