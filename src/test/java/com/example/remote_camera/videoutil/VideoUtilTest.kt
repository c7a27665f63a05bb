/*
 * Robolectric tests of the util-layer exporters, each run against real MP4s that ffmpeg makes, so
 * ffmpeg and ffprobe must be on the PATH. They cover FFmpegToolKit's colour probe and clip,
 * VideoPreviewGenerator's choice and all-intra transcode, VideoFrameExporter's JPEG, and
 * LivePhotoExporter's motion-photo layout. captureGallery registers MediaStore output streams
 * before each test, so every saved file's bytes end up in gallery under its URI. Each test reads
 * those bytes back and checks them with ffprobe or ffmpeg. Shadow extractors only know tracks a
 * test adds, so the tests supply the track format by hand, and KeyFrameFlags supplies the
 * key-frame layout that ffprobe reads from the file.
 */
package com.example.remote_camera.videoutil

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import android.provider.MediaStore
import androidx.test.core.app.ApplicationProvider
import com.example.remote_camera.util.FFmpegToolKit
import com.example.remote_camera.util.FrameExportResult
import com.example.remote_camera.util.HdrType
import com.example.remote_camera.util.LivePhotoExportResult
import com.example.remote_camera.util.LivePhotoExporter
import com.example.remote_camera.util.PreviewGenerationResult
import com.example.remote_camera.util.VideoFrameExporter
import com.example.remote_camera.util.VideoPreviewGenerator
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource
import java.io.ByteArrayOutputStream
import java.io.File

/** Real MP4s made with ffmpeg's lavfi color source; MediaStore output streams are captured as the gallery. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [VideoUtilTest.KeyFrameFlags::class])
class VideoUtilTest {
    /** Robolectric's extractor has no sample flags: this one gives each sample the key-frame flag ffprobe reads in the file. */
    @Implements(MediaExtractor::class)
    class KeyFrameFlags : ShadowMediaExtractor() {
        /**
         * The index of the current sample, starting at 0 for each extractor instance.
         */
        private var sample = 0
        /**
         * Returns true while the new index is still inside keyFrames; with an empty list, the
         * first advance already reports the end.
         */
        @Implementation override fun advance() = ++sample < keyFrames.size
        /**
         * A size of -1 is MediaExtractor's end-of-samples signal; any sample in range reports size
         * 1.
         */
        @Implementation fun getSampleSize() = if (sample < keyFrames.size) 1L else -1L
        /**
         * An index past the end gives flags 0 rather than an error.
         */
        @Implementation fun getSampleFlags() = if (keyFrames.getOrElse(sample) { false }) MediaExtractor.SAMPLE_FLAG_SYNC else 0

        /**
         * The list is shared by all shadow instances, so captureGallery clears it before each
         * test.
         */
        companion object { var keyFrames = listOf<Boolean>() }
    }

    private val ctx: Context = ApplicationProvider.getApplicationContext()
    /**
     * Entries appear only when the code under test opens an output stream on a registered URI.
     */
    private val gallery = mutableMapOf<String, ByteArrayOutputStream>()

    @Before
    fun captureGallery() {
        KeyFrameFlags.keyFrames = listOf()
        // Ids 1 to 3 are registered under both the image and the video base, so each test can save
        // up to three items of each kind. A new open of the same URI replaces its entry, so the
        // last stream opened wins.
        for (base in listOf(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media.EXTERNAL_CONTENT_URI)) {
            for (id in 1..3) {
                val uri = Uri.parse("$base/$id")
                shadowOf(ctx.contentResolver).registerOutputStreamSupplier(uri) {
                    ByteArrayOutputStream().also { gallery[uri.toString()] = it }
                }
            }
        }
    }

    /**
     * Stderr is merged into stdout and read before waitFor. A failing exit fails the test with the
     * tool's output as the message, and the returned text is trimmed.
     */
    private fun run(vararg cmd: String): String {
        val p = ProcessBuilder(*cmd).redirectErrorStream(true).start()
        val out = p.inputStream.bufferedReader().readText()
        assertEquals(out, 0, p.waitFor())
        return out.trim()
    }

    /**
     * The result is 3 s at 10 fps, which is 30 frames of 64x48. gop sets the key-frame spacing,
     * with no B-frames, and extra options go in before the output path.
     */
    private fun makeVideo(name: String, gop: Int, vararg extra: String): File {
        val f = File(ctx.cacheDir, name)
        run("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "color=c=red:s=64x48:d=3:r=10", "-c:v", "libx264",
            "-pix_fmt", "yuv420p", "-g", "$gop", "-bf", "0", *extra, "-y", f.absolutePath)
        return f
    }

    /**
     * ffprobe needs a file, so the captured bytes are written to a temporary file first.
     */
    private fun duration(bytes: ByteArray): Double {
        val f = File.createTempFile("probe", ".mp4", ctx.cacheDir).apply { writeBytes(bytes) }
        return run("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0", f.path).toDouble()
    }

    /**
     * The shadow retriever keys frames by microseconds, hence timeMs * 1000; only that exact time
     * returns the red bitmap.
     */
    private fun redFrame(uri: Uri, timeMs: Long) = ShadowMediaMetadataRetriever.addFrame(
        ctx, uri, timeMs * 1000, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) })

    @Test
    fun clipAndColourProbeThroughFFmpegToolKit() = runBlocking {
        // These options tag the stream with BT.2020 primaries and the ARIB STD-B67 transfer, so
        // the probe must report HLG.
        val video = makeVideo("hlg.mp4", 5, "-color_primaries", "bt2020", "-color_trc", "arib-std-b67", "-colorspace", "bt2020nc")
        val info = FFmpegToolKit.extractVideoColorInfo(video.absolutePath)
        assertEquals(HdrType.HLG, info.hdrType)
        assertEquals("bt2020", info.colorPrimaries)

        // With gop 5 at 10 fps, key frames fall every 500 ms, so both 500 and 2000 ms are key
        // frames and the clip should last 1.5 s.
        val result = FFmpegToolKit.clipVideo(ctx, Uri.fromFile(video), 500, 2000)
        val uri = (result as FFmpegToolKit.ClipResult.Success).outputUri
        assertEquals(1.5, duration(gallery.getValue(uri.toString()).toByteArray()), 0.15)
    }

    @Test
    fun previewTranscodeIsAllIntra() = runBlocking {
        // A gop of 30 gives the whole 30-frame file a single key frame.
        val video = makeVideo("long_gop.mp4", 30)
        val format = MediaFormat.createVideoFormat("video/avc", 64, 48).apply {
            setLong(MediaFormat.KEY_DURATION, 3_000_000L)
            setInteger(MediaFormat.KEY_FRAME_RATE, 10)
        }
        // The shadow extractor knows only this hand-made format: AVC, 64x48, 3 s at 10 fps.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(video.absolutePath), format, ByteArray(16))
        val uri = Uri.fromFile(video)
        assertEquals(Pair(true, Pair(64, 48)), VideoPreviewGenerator.needsPreview(ctx, uri))

        val progress = mutableListOf<Float>()
        // Every progress value is collected, and the last one must be exactly 1.
        val result = VideoPreviewGenerator.generatePreview(ctx, uri) { progress += it }
        val preview = File((result as PreviewGenerationResult.Success).previewUri.path!!)
        assertEquals(64 to 48, result.originalWidth to result.originalHeight)
        assertEquals(1f, progress.last())
        // ffprobe prints one pict_type per decoded frame, and all of at least 30 frames must be
        // intra frames.
        val frameTypes = run("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries", "frame=pict_type",
            "-of", "default=nw=1:nk=1", preview.path).lines()
        assertTrue(frameTypes.toString(), frameTypes.size >= 30 && frameTypes.all { it == "I" })
    }

    @Test
    fun sourceIsItsOwnPreviewOnlyWhenKeyFramesAreAtMostFiveFramesApart() = runBlocking {
        for (gop in listOf(5, 8)) {
            val video = makeVideo("gop$gop.mp4", gop)
            // ffprobe marks a key packet's flags with a leading K, so this list tells
            // KeyFrameFlags which samples are key frames.
            KeyFrameFlags.keyFrames = run("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries", "packet=flags",
                "-of", "csv=p=0", video.path).lines().map { it.startsWith("K") }
            val format = MediaFormat.createVideoFormat("video/avc", 64, 48).apply { setLong(MediaFormat.KEY_DURATION, 3_000_000L) }
            ShadowMediaExtractor.addTrack(DataSource.toDataSource(video.absolutePath), format, ByteArray(1))
            val uri = Uri.fromFile(video)
            val result = VideoPreviewGenerator.generatePreview(ctx, uri) as PreviewGenerationResult.Success
            // With gop 5, the source itself must come back as the preview; with gop 8, a new
            // preview must be made.
            assertEquals("GOP $gop", gop <= 5, uri == result.previewUri)
        }
    }

    @Test
    fun frameExportSavesSdrJpeg() = runBlocking {
        // Only the 1000 ms frame is registered, so the second export, at 2000 ms, has no frame to
        // return.
        val uri = Uri.fromFile(makeVideo("frame.mp4", 30))
        redFrame(uri, 1000)
        assertEquals(FrameExportResult.Success, VideoFrameExporter.extractFrame(ctx, uri, 1000, enableHdr = false))
        // single() also checks that exactly one gallery stream was opened.
        val jpeg = gallery.values.single().toByteArray()
        // 0xFF 0xD8 is the JPEG start-of-image marker.
        assertEquals(listOf(0xFF, 0xD8), jpeg.take(2).map { it.toInt() and 0xFF })

        // No frame registered at that time: the export reports an error instead of saving.
        assertTrue(VideoFrameExporter.extractFrame(ctx, uri, 2000, enableHdr = false) is FrameExportResult.Error)
    }

    @Test
    fun livePhotoIsJpegWithXmpAndAppendedClip() = runBlocking {
        val uri = Uri.fromFile(makeVideo("live.mp4", 5))
        redFrame(uri, 1500)
        // The still is at 1500 ms and the clip runs from 1000 to 2000 ms.
        val result = LivePhotoExporter.exportLivePhoto(ctx, uri, 1500, 1000, 2000)
        val bytes = gallery.getValue((result as LivePhotoExportResult.Success).imageUri.toString()).toByteArray()

        // The start-of-image marker must be followed directly by an APP1 segment.
        assertEquals(listOf(0xFF, 0xD8, 0xFF, 0xE1), bytes.take(4).map { it.toInt() and 0xFF })
        val text = String(bytes, Charsets.ISO_8859_1)
        // 1500 - 1000 = 500 ms, so the still sits 500000 µs into the embedded clip.
        assertTrue(text.contains("GCamera:MotionPhotoPresentationTimestampUs=\"500000\""))
        // Item:Length is the byte size of the MP4 appended after the JPEG, so the clip is the last
        // that many bytes.
        val videoLength = Regex("Item:Semantic=\"MotionPhoto\" Item:Length=\"(\\d+)\"").find(text)!!.groupValues[1].toInt()
        val clip = bytes.copyOfRange(bytes.size - videoLength, bytes.size)
        // An MP4 opens with a 4-byte box size followed by the first box type, ftyp.
        assertEquals("ftyp", String(clip, 4, 4, Charsets.ISO_8859_1))
        assertEquals(1.0, duration(clip), 0.15)
    }

    @Test
    fun livePhotoPresentationTimeIsTheStillsFrameWhenTheCutStartsOnAnEarlierKeyFrame() = runBlocking {
        // 2 s red then blue, a key frame every 1 s, with AAC: the lossless cut from 683 ms starts at 0 s
        val video = File(ctx.cacheDir, "red_blue.mp4")
        // The video is 320x240 at 30 fps, red for 2 s then blue for 2 s, with 4 s of AAC audio.
        // With -g 30, key frames fall at 0, 1, 2 and 3 s.
        run("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "color=c=red:s=320x240:r=30:d=2", "-f", "lavfi", "-i",
            "color=c=blue:s=320x240:r=30:d=2", "-f", "lavfi", "-i", "sine=d=4", "-filter_complex", "[0:v][1:v]concat=n=2:v=1[v]",
            "-map", "[v]", "-map", "2:a", "-c:v", "libx264", "-g", "30", "-bf", "0", "-pix_fmt", "yuv420p", "-c:a", "aac", "-y", video.path)
        val uri = Uri.fromFile(video)
        ShadowMediaMetadataRetriever.addFrame(ctx, uri, 2_183_000,
            Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) })
        // The still is blue, at 2183 ms. Counting from the requested start would give 2183 - 683 =
        // 1500 ms, which is still red. Since the cut starts at 0 s, the presentation time must be
        // about 2183000 µs.
        val result = LivePhotoExporter.exportLivePhoto(ctx, uri, 2183, 683, 3683)
        val bytes = gallery.getValue((result as LivePhotoExportResult.Success).imageUri.toString()).toByteArray()

        val text = String(bytes, Charsets.ISO_8859_1)
        val presentationUs = Regex("PresentationTimestampUs=\"(\\d+)\"").find(text)!!.groupValues[1].toLong()
        val videoLength = Regex("Item:Semantic=\"MotionPhoto\" Item:Length=\"(\\d+)\"").find(text)!!.groupValues[1].toInt()
        val clip = File(ctx.cacheDir, "embedded.mp4").apply { writeBytes(bytes.copyOfRange(bytes.size - videoLength, bytes.size)) }
        val pixel = File(ctx.cacheDir, "pixel.rgb")
        // ffmpeg seeks to the presentation time in seconds and decodes one frame. Scaling it to
        // 1x1 rgb24 gives three bytes, the frame's average colour.
        run("ffmpeg", "-v", "error", "-ss", "${presentationUs / 1e6}", "-i", clip.path, "-frames:v", "1", "-vf", "scale=1:1",
            "-f", "rawvideo", "-pix_fmt", "rgb24", "-y", pixel.path)
        val (r, _, b) = pixel.readBytes().map { it.toInt() and 0xFF }
        // A blue frame means the presentation time points at the still.
        assertTrue("rgb at ${presentationUs}us: $r,$b", b > 200 && r < 60)
    }
}
