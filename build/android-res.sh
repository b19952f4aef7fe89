#!/bin/bash
# Part of the build (run by Maven in generate-sources): puts the classes of each AAR on the class path
# (test-scope AARs on the test class path only), and runs Debian's aapt over the app's resources and those
# of every AAR, giving the R classes and the resources APK that Robolectric reads.
set -e
base=$(cd "$(dirname "$0")/.." && pwd)
target=$base/target
gen=$target/generated-sources/r
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$gen"
res=()
pkgs=()
unpack() { # $1 = folder of the AARs that Maven copied, $2 = where their classes go
    for file in "$1"/*.aar; do
        aar=${file%.aar}/
        [ -d "$aar" ] || (mkdir -p "$aar" && cd "$aar" && jar xf "$file")
        for jar in "$aar"classes.jar "$aar"libs/*.jar; do
            [ -f "$jar" ] && (cd "$2" && jar xf "$jar")
        done
        if [ "$2" = "$target/classes" ]; then
            pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar"AndroidManifest.xml | head -1)
            pkgs+=("$pkg")
            # androidx 1.0.0 holds the resources of support 28.0.0 under new package names, so aapt reads each once:
            # appcompat's from androidx (its layouts name the widgets that AppCompatActivity casts to), the rest from support.
            case $pkg in
                androidx.appcompat) ;;
                androidx.*|android.support.v7.appcompat) continue ;;
            esac
            [ -d "$aar"res ] && res+=(-S "$aar"res)
        fi
    done
    return 0
}
unpack "$target/aars" "$target/classes"
unpack "$target/test-aars" "$target/test-classes"
rm -rf "$target/classes/META-INF" "$target/test-classes/META-INF"
# The resources APK holds one assets folder: the app's, with those that the tests ship
rm -rf "$target/merged-assets" && mkdir -p "$target/merged-assets"
for assets in "$base/src/main/assets" "$base/src/test/assets"; do
    if [ -d "$assets" ]; then cp -r "$assets/." "$target/merged-assets/"; fi
done
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" \
    -A "$target/merged-assets" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$gen" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$target/merged-assets
android_resource_apk=$target/resources.ap_
android_custom_package=de.jallator.appv2
PROPS
