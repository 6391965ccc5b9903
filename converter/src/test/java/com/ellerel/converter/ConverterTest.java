/*
 * Points Ffmpeg at a temp folder of symbolic links named ffmpeg.exe and ffprobe.exe that lead to
 * the system binaries. It then makes, once for all tests, a two-second 64x64, 25 fps H.264/AAC
 * clip. The tests read media info with VideoInfo, convert a PNG frame with ImageConvert, and
 * convert the clip with VideoConvert, checking the result with VideoTsValidation. Conversions
 * record process output on the source ConvertData, which the failure messages print.
 */
package com.ellerel.converter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ellerel.converter.types.ConvertData;
import com.ellerel.converter.types.FileInfoData;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the converter against Debian's ffmpeg, linked under the Windows names the code expects,
 * on tiny media made from ffmpeg's lavfi sources.
 */
class ConverterTest {

	@TempDir
	static Path dir;
	static Path video;

	/**
	 * Runs the system ffmpeg with errors only, overwriting outputs, and fails on a non-zero exit;
	 * inheritIO sends output to the console so no pipe can fill and block it.
	 */
	private static void ffmpeg(String... args) throws Exception {
		List<String> cmd = new ArrayList<>(Arrays.asList("/usr/bin/ffmpeg", "-v", "error", "-y"));
		cmd.addAll(Arrays.asList(args));
		assertEquals(0, new ProcessBuilder(cmd).inheritIO().start().waitFor());
	}

	@BeforeAll
	static void setUp() throws Exception {
		Path bin = Files.createDirectory(dir.resolve("ffmpeg"));
		Files.createSymbolicLink(bin.resolve("ffmpeg.exe"), Paths.get("/usr/bin/ffmpeg"));
		Files.createSymbolicLink(bin.resolve("ffprobe.exe"), Paths.get("/usr/bin/ffprobe"));
		// Set once here, and every later tool call in this class relies on it.
		Ffmpeg.setFfmpegDirectoryPath(bin);
		video = dir.resolve("source video.mp4");
		// A test pattern and a sine tone are cut to 2 s, which the duration assertions check
		// within 0.1 s.
		ffmpeg("-f", "lavfi", "-i", "testsrc=size=64x64:rate=25", "-f", "lavfi", "-i", "sine=sample_rate=48000",
				"-t", "2", "-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:a", "aac", video.toString());
	}

	@Test
	void readsMediaInfo() throws Exception {
		FileInfoData info = VideoInfo.getInfo(video);
		assertEquals("h264", info.getVideoCodec());
		assertEquals(64, info.getVideoWidth());
		assertEquals(64, info.getVideoHeight());
		// The frame rate comes back as a double, 25.0 from rate=25.
		assertEquals(25.0, info.getVideoFrameRateNum());
		assertEquals(2.0, info.getVideoDuration(), 0.1);
		assertTrue(info.isAudioExist());
		assertEquals(48000, info.getAudioHz());
		assertTrue(info.getFormatName().contains("mp4"));
		assertEquals(2.0, VideoInfo.getVideoDuration(video), 0.1);

		// A cover-art picture reports its average frame rate as 0/0.
		Path song = dir.resolve("song.mp3");
		// The MP3 holds one PNG frame as an attached picture, so its video stream has no real
		// frame rate and reads as 0.0 instead of failing.
		ffmpeg("-f", "lavfi", "-i", "sine", "-f", "lavfi", "-i", "testsrc=size=64x64", "-map", "0", "-map", "1", "-t", "1",
				"-frames:v", "1", "-c:v", "png", "-disposition:v", "attached_pic", song.toString());
		assertEquals(0.0, VideoInfo.getInfo(song).getVideoFrameRateNum());
	}

	@Test
	void convertsImageToJpeg() throws Exception {
		Path image = dir.resolve("image 1.png");
		ffmpeg("-f", "lavfi", "-i", "testsrc=size=64x64", "-frames:v", "1", image.toString());
		Path jpg = dir.resolve("image 1.jpg");
		ConvertData source = new ConvertData(image);
		// Both names contain a space, so the conversion must keep paths with spaces intact.
		assertTrue(ImageConvert.convertToJpg(source, new ConvertData(jpg)));
		// The slf4j-simple default level is info, so ffmpeg reports at info level too.
		assertTrue(source.getProcData().getStdErr().contains("Stream mapping"), source.getProcData().getStdErr());
		byte[] head = Arrays.copyOf(Files.readAllBytes(jpg), 2);
		// 0xFF 0xD8 is the JPEG start-of-image marker, which shows the output is real JPEG data.
		assertTrue(head[0] == (byte) 0xFF && head[1] == (byte) 0xD8);
	}

	@Test
	void convertsVideoToTs103() {
		ConvertData source = new ConvertData(video);
		// The 64x64 H.264 source must fail the TS 103 check before conversion.
		assertFalse(VideoTsValidation.isCorrectTs103(source, true, false));
		Path out = dir.resolve("source video-103.mp4");
		assertTrue(VideoConvert.convertToMpeg4Ts103(source, new ConvertData(out)), source.getProcData().toOutErr());
		ConvertData result = new ConvertData(out);
		assertTrue(VideoTsValidation.isCorrectTs103(result, false, true), result.getFileInfo().toString());
		// The result is 1280 pixels wide, so the conversion scales the 64-pixel source up.
		assertEquals(1280, result.getFileInfo().getVideoWidth());
	}
}
