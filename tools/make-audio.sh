#!/usr/bin/env bash
# Makes the bundled tracks in src/main/assets/audio/: tiny tagged MP3 tones
# (about 1 s, mono, 16 kHz, 16 kbit/s, ID3v2.3 title/artist/album/year).
# Needs Debian's sox, lame and id3v2 (apt-get install sox lame id3v2).
set -euo pipefail
out="$(cd "$(dirname "$0")/.." && pwd)/src/main/assets/audio"
mkdir -p "$out"
tmp="$(mktemp -d)"; trap 'rm -rf "$tmp"' EXIT

# name  frequency(Hz)  seconds  title
while read -r name freq secs title; do
  sox -n -r 16000 -c 1 -b 16 "$tmp/$name.wav" synth "$secs" sine "$freq" fade 0 "$secs" 0.1
  lame --quiet -m m -b 16 --resample 16 "$tmp/$name.wav" "$out/$name.mp3"
  id3v2 --id3v2-only -t "$title" -a "Tone Generator" -A "Bundled Tones" -y 2024 "$out/$name.mp3"
done <<'LIST'
tone-a440 440 1 Tone A 440
tone-c523 523 1.5 Tone C 523
tone-e659 659 1 Tone E 659
LIST
