#!/usr/bin/env bash
# Makes the small media samples the tests open, with Debian's ffmpeg, into DIR (Maven runs it in
# generate-test-resources; tests find DIR in the system property test.media). A sample is made
# again only when this script is newer than it. To add a sample, add a `sample NAME ARGS...` line:
# ARGS are ffmpeg's inputs and options; $tmp/sub.srt and $tmp/chapters.txt are at hand.
# Usage: make-samples.sh DIR
set -euo pipefail
dir=$1
mkdir -p "$dir"
tmp=$(mktemp -d)
trap 'rm -rf "$tmp"' EXIT
script=$(cd "$(dirname "$0")" && pwd)/$(basename "$0")

cat > "$tmp/sub.srt" <<'SRT'
1
00:00:00,500 --> 00:00:01,500
Bonjour

2
00:00:02,500 --> 00:00:03,500
Au revoir
SRT
cat > "$tmp/chapters.txt" <<'META'
;FFMETADATA1
title=Sample Title

[CHAPTER]
TIMEBASE=1/1000
START=0
END=2000
title=Opening

[CHAPTER]
TIMEBASE=1/1000
START=2000
END=4000
title=Ending
META

sample() {
  local out=$dir/$1
  shift
  [ -s "$out" ] && [ "$out" -nt "$script" ] && return
  ffmpeg -nostdin -v error -y "$@" "$out"
}

# 4 s: 320x240 H.264 at 25 fps with a keyframe each second, stereo AAC 48 kHz, French SRT
# subtitles, chapters Opening (0 s) and Ending (2 s), title tag "Sample Title".
sample sample.mkv -f lavfi -i testsrc=size=320x240:rate=25:duration=4 \
  -f lavfi -i sine=frequency=440:sample_rate=48000:duration=4 -i "$tmp/sub.srt" -i "$tmp/chapters.txt" \
  -map 0:v -map 1:a -map 2:s -map_metadata 3 -map_chapters 3 \
  -c:v libx264 -preset ultrafast -g 25 -pix_fmt yuv420p -c:a aac -ac 2 -b:a 64k -c:s srt \
  -metadata:s:s:0 language=fre

# 4 s: 160x120 H.264, stereo AAC 48 kHz in English and in German, the French SRT subtitles, and
# the chapters and title above.
sample tracks.mkv -f lavfi -i testsrc=size=160x120:rate=25:duration=4 \
  -f lavfi -i sine=frequency=440:sample_rate=48000:duration=4 \
  -f lavfi -i sine=frequency=660:sample_rate=48000:duration=4 -i "$tmp/sub.srt" -i "$tmp/chapters.txt" \
  -map 0:v -map 1:a -map 2:a -map 3:s -map_metadata 4 -map_chapters 4 \
  -c:v libx264 -preset ultrafast -g 25 -pix_fmt yuv420p -c:a aac -ac 2 -b:a 32k -c:s srt \
  -metadata:s:a:0 language=eng -metadata:s:a:1 language=ger -metadata:s:s:0 language=fre

cat > "$tmp/en.srt" <<'SRT'
1
00:00:01,000 --> 00:00:03,000
Hello one

2
00:00:25,000 --> 00:00:27,000
Hello two
SRT
cat > "$tmp/de.ssa" <<'SSA'
[Script Info]
ScriptType: v4.00
PlayResX: 640
PlayResY: 480

[V4 Styles]
Format: Name, Fontname, Fontsize, PrimaryColour, SecondaryColour, TertiaryColour, BackColour, Bold, Italic, BorderStyle, Outline, Shadow, Alignment, MarginL, MarginR, MarginV, AlphaLevel, Encoding
Style: Default,Arial,20,16777215,65535,65535,0,0,0,1,2,0,2,10,10,10,0,0

[Events]
Format: Marked, Start, End, Style, Name, MarginL, MarginR, MarginV, Effect, Text
Dialogue: Marked=0,0:00:05.00,0:00:07.00,Default,,0000,0000,0000,,Hallo drei
SSA

# 30 s: 64x48 MPEG-4 video with a keyframe each 2 s, mono AAC, SRT subtitles in English (1 s and
# 25 s) and French (sub.srt, the default track), SSA subtitles in German (5 s), the chapters and
# title of chapters.txt.
sample subtitles.mkv -f lavfi -i testsrc=size=64x48:rate=5:duration=30 \
  -f lavfi -i sine=sample_rate=8000:duration=30 -i "$tmp/en.srt" -i "$tmp/sub.srt" -i "$tmp/de.ssa" \
  -i "$tmp/chapters.txt" -map 0:v -map 1:a -map 2 -map 3 -map 4 -map_metadata 5 -map_chapters 5 \
  -c:v mpeg4 -g 10 -c:a aac -ac 1 -b:a 16k -c:s:0 srt -c:s:1 srt -c:s:2 ass \
  -metadata:s:s:0 language=eng -metadata:s:s:1 language=fre -metadata:s:s:2 language=ger \
  -disposition:s:0 0 -disposition:s:1 default -disposition:s:2 0

# Pictures. photo.jpg: 3000x2000 JPEG stored sideways, blue left half and green right
# half, with EXIF orientation 6 (rotate 90 degrees clockwise to show it upright: blue on top).
# pictures/1.jpg, 2.jpg, 3.jpg: 64x48 JPEGs in red, green and blue, for playlists and slideshows.
mkdir -p "$dir/pictures"
for p in 1:red 2:lime 3:blue; do
  sample "pictures/${p%%:*}.jpg" -f lavfi -i "color=c=${p#*:}:s=64x48" -frames:v 1
done
if ! { [ -s "$dir/photo.jpg" ] && [ "$dir/photo.jpg" -nt "$script" ]; }; then
  ffmpeg -nostdin -v error -y -f lavfi -i color=c=blue:s=1500x2000 -f lavfi -i color=c=lime:s=1500x2000 \
    -filter_complex hstack -frames:v 1 "$tmp/plain.jpg"
  # SOI, then an APP1 Exif segment (big-endian TIFF, one IFD entry: Orientation 0x0112, SHORT, 6),
  # then the rest of ffmpeg's JPEG.
  { printf '\xff\xd8\xff\xe1\x00\x22Exif\x00\x00MM\x00\x2a\x00\x00\x00\x08'
    printf '\x00\x01\x01\x12\x00\x03\x00\x00\x00\x01\x00\x06\x00\x00\x00\x00\x00\x00'
    tail -c +3 "$tmp/plain.jpg"; } > "$dir/photo.jpg"
fi

# Player screen. 310 s: 64x48 H.264 at 2 fps, AAC audio in English (440 Hz) and French
# (660 Hz), with a sibling long.srt (a cue at 1-3 s); a 3 s clip and a 2 s second clip (both
# 160x120 H.264 with AAC); clips.m3u and clips.pls naming the two clips; notmedia.mp4 is text.
sample long.mp4 -f lavfi -i testsrc=size=64x48:rate=2:duration=310 \
  -f lavfi -i sine=frequency=440:sample_rate=8000:duration=310 \
  -f lavfi -i sine=frequency=660:sample_rate=8000:duration=310 \
  -map 0:v -map 1:a -map 2:a -c:v libx264 -preset ultrafast -g 20 -pix_fmt yuv420p \
  -c:a aac -ac 1 -b:a 8k -metadata:s:a:0 language=eng -metadata:s:a:1 language=fre
cp "$tmp/en.srt" "$dir/long.srt"
sample clip.mp4 -f lavfi -i testsrc=size=160x120:rate=25:duration=3 \
  -f lavfi -i sine=frequency=440:sample_rate=48000:duration=3 \
  -c:v libx264 -preset ultrafast -g 25 -pix_fmt yuv420p -c:a aac -ac 2 -b:a 32k
sample clip2.mp4 -f lavfi -i testsrc=size=160x120:rate=25:duration=2 \
  -f lavfi -i sine=frequency=660:sample_rate=48000:duration=2 \
  -c:v libx264 -preset ultrafast -g 25 -pix_fmt yuv420p -c:a aac -ac 2 -b:a 32k
printf '#EXTM3U\n#EXTINF:3,First clip\nclip.mp4\n#EXTINF:2,Second clip\nclip2.mp4\n' > "$dir/clips.m3u"
printf '[playlist]\nFile1=clip.mp4\nTitle1=First clip\nFile2=clip2.mp4\nTitle2=Second clip\nNumberOfEntries=2\nVersion=2\n' > "$dir/clips.pls"
printf 'This is a text file, not media.\n' > "$dir/notmedia.mp4"

# Engines. 6 s: 160x120 H.264, stereo AAC in English and in German, the French SRT and
# the German SSA (5 s), neither default, the chapters and title of chapters.txt; a sibling
# engines.srt (en.srt, a cue at 1-3 s).
sample engines.mkv -f lavfi -i testsrc=size=160x120:rate=25:duration=6 \
  -f lavfi -i sine=frequency=440:sample_rate=48000:duration=6 \
  -f lavfi -i sine=frequency=660:sample_rate=48000:duration=6 -i "$tmp/sub.srt" -i "$tmp/de.ssa" \
  -i "$tmp/chapters.txt" -map 0:v -map 1:a -map 2:a -map 3 -map 4 -map_metadata 5 -map_chapters 5 \
  -c:v libx264 -preset ultrafast -g 25 -pix_fmt yuv420p -c:a aac -ac 2 -b:a 32k -c:s:0 srt -c:s:1 ass \
  -metadata:s:a:0 language=eng -metadata:s:a:1 language=ger -metadata:s:s:0 language=fre \
  -metadata:s:s:1 language=ger -disposition:s:0 0 -disposition:s:1 0
cp "$tmp/en.srt" "$dir/engines.srt"
# 4 s: 160x120 H.264 with no audio.
sample video.mp4 -f lavfi -i testsrc=size=160x120:rate=25:duration=4 -c:v libx264 -preset ultrafast -g 25 -pix_fmt yuv420p
# long.m4a (5 s mono AAC), the sibling alternative audio of long.mp4 for ProxyMediaPlayer2.
sample long.m4a -f lavfi -i sine=frequency=880:sample_rate=48000:duration=5 -c:a aac -ac 1 -b:a 32k
# DVD-style set: VIDEO_TS/VTS_01_0.IFO (its header only) and a 4 s MPEG-2 program stream split in
# two parts, VTS_01_1.VOB and VTS_01_2.VOB.
if [ ! -s "$dir/VIDEO_TS/VTS_01_2.VOB" ] || [ "$script" -nt "$dir/VIDEO_TS/VTS_01_2.VOB" ]; then
  mkdir -p "$dir/VIDEO_TS"
  ffmpeg -nostdin -v error -y -f lavfi -i testsrc=size=160x120:rate=25:duration=4 \
    -f lavfi -i sine=frequency=440:sample_rate=48000:duration=4 -c:v mpeg2video -c:a mp2 -f dvd "$tmp/dvd.vob"
  size=$(stat -c %s "$tmp/dvd.vob")
  head -c $((size / 2)) "$tmp/dvd.vob" > "$dir/VIDEO_TS/VTS_01_1.VOB"
  tail -c +$((size / 2 + 1)) "$tmp/dvd.vob" > "$dir/VIDEO_TS/VTS_01_2.VOB"
  printf 'DVDVIDEO-VTS' > "$dir/VIDEO_TS/VTS_01_0.IFO"
fi
