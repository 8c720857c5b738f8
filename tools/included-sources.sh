#!/usr/bin/env bash
# Progressive build: mirrors src/main/java into target/main-src, less every file that README.md
# lists between the "excluded-files" markers (one `path` in back quotes per line, relative to
# src/main/java). Maven compiles target/main-src (pom.xml: sourceDirectory).
# Usage: included-sources.sh <project basedir> <project build dir>   (prints the excluded count)
set -euo pipefail
BASE=$1
OUT=$2
SRC=$BASE/src/main/java
DEST=$OUT/main-src
LIST=$OUT/excluded-files.txt
mkdir -p "$OUT"
sed -n '/<!-- excluded-files:start -->/,/<!-- excluded-files:end -->/p' "$BASE/README.md" \
  | grep -oE '^- `[^`]+`' | sed -E 's/^- `(.*)`$/\1/' | sort -u > "$LIST"
rm -rf "$DEST"
mkdir -p "$DEST"
(cd "$SRC" && find . -type f \( -name '*.kt' -o -name '*.java' \) | sed 's|^\./||' | sort) \
  | comm -23 - "$LIST" | while read -r f; do
      mkdir -p "$DEST/$(dirname "$f")"
      ln "$SRC/$f" "$DEST/$f" 2>/dev/null || cp "$SRC/$f" "$DEST/$f"
    done
while read -r f; do
  [ -f "$SRC/$f" ] || echo "included-sources: listed as excluded but not in src/main/java: $f" >&2
done < "$LIST"
echo "included-sources: $(wc -l < "$LIST") first-commit files excluded from the build"
