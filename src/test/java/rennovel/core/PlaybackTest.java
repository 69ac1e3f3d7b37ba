/*
 * Checks the two playback inputs: a CameraTrack of per-tick camera poses and a Timeline that maps
 * ticks to named scenes. The track is round-tripped through its byte form and then checked for
 * clamping, for how it drives a Camera and for refusing bad data. The timeline is parsed from
 * text, where seconds become ticks at 60 per second; each malformed input must fail with an exact
 * message.
 */
package rennovel.core;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class PlaybackTest {

    @Test
    void aCameraTrackRoundTripsAndPointsTheCamera() {
        // Each tick has seven floats: the eye xyz, the target xyz, and the field of view in
        // degrees.
        float[] poses = {
            0f, 1f, 5f, 0f, 1f, 0f, 60f,
            2f, 1f, 5f, 2f, 1f, 0f, 70f,
        };
        CameraTrack track = CameraTrack.parse(new CameraTrack(poses, 2).toBytes());
        assertEquals(2, track.getTickCount());
        assertEquals(70f, track.getFov(99), "past the end the last pose holds");
        // A negative tick clamps to the first pose, whose eye x is 0.
        assertEquals(0f, track.get(-5, CameraTrack.EYE_X));
        // With two ticks, tick 2 is the first one past the end.
        assertTrue(track.isFinished(2));

        Camera camera = new Camera();
        // Tick 1 is the second pose: eye (2,1,5), target (2,1,0).
        track.apply(1, camera);
        // the eye at (2,1,5) looks down -Z: view translation is -eye
        assertEquals(-2f, camera.view.m[12], 1e-5f);
        assertEquals(-5f, camera.view.m[14], 1e-5f);

        byte[] bytes = track.toBytes();
        // The byte form is an 8-byte header plus 7 four-byte floats per tick, 64 bytes for two
        // ticks.
        assertEquals(8 + 2 * 28, bytes.length);
        // Cutting the bytes to 60 leaves the last pose one float short, which parse must refuse.
        assertThrows(IllegalArgumentException.class, () -> CameraTrack.parse(java.util.Arrays.copyOf(bytes, 60)));
        // Changing the leading byte must make the header invalid.
        bytes[0] = 'X';
        assertThrows(IllegalArgumentException.class, () -> CameraTrack.parse(bytes));
        String straightDown = assertThrows(IllegalArgumentException.class,
                () -> new CameraTrack(new float[] {0f, 5f, 0f, 0f, 0f, 0f, 60f}, 1)).getMessage();
        assertTrue(straightDown.startsWith("tick 0: the camera looks straight"));
        assertTrue(assertThrows(IllegalArgumentException.class,
                () -> new CameraTrack(new float[] {0f, 0f, 0f, 1f, 0f, 0f, 200f}, 1)).getMessage().contains("fov"));
        assertTrue(assertThrows(IllegalArgumentException.class,
                () -> new CameraTrack(new float[] {Float.NaN, 0f, 0f, 1f, 0f, 0f, 60f}, 1)).getMessage().contains("finite"));
    }

    @Test
    void aTimelineMapsTicksToScenes() {
        // The input mixes a comment line, a CRLF line ending and a fractional second; at 60 ticks
        // a second, 2.5 s is tick 150, 10 s is tick 600 and the end at 12 s is tick 720.
        Timeline timeline = Timeline.parse("# intro\n0 title\n2.5 castle\r\n10 outro\nend 12\n");
        assertEquals(3, timeline.getSceneCount());
        assertEquals(150, timeline.getStart(1));
        assertEquals(600, timeline.getEnd(1));
        assertEquals(720, timeline.getEnd(2));
        assertEquals(0, timeline.sceneAt(149));
        assertEquals(1, timeline.sceneAt(150));
        assertEquals(2, timeline.sceneAt(719));
        // The end tick 720 is exclusive, so it belongs to no scene, just like a negative tick.
        assertEquals(-1, timeline.sceneAt(720));
        assertEquals(-1, timeline.sceneAt(-1));
        // Tick 160 is 10 ticks after scene 1 starts at 150.
        assertEquals(10, timeline.getSceneTick(160));
        assertEquals("castle", timeline.getName(1));
        assertTrue(timeline.isFinished(720));
    }

    @Test
    void timelineErrorsSayWhatIsWrong() {
        // Each case pairs an input with the exact message it must raise; line numbers count from
        // 1, and the 17-character name exceeds the 16 allowed.
        String[][] cases = {
            {"0 a\nend 5\n1 b\n", "line 3: nothing may follow the end line"},
            {"0 a b\nend 5\n", "line 1: expected '<seconds> <name>' or 'end <seconds>'"},
            {"x a\nend 5\n", "line 1: 'x' is not a number"},
            {"0 a\nend 4000\n", "line 2: seconds must be 0..3600"},
            {"0 a\n", "the 'end <seconds>' line is missing"},
            {"1 a\nend 5\n", "the first scene must start at tick 0"},
            {"0 a\n0 b\nend 5\n", "scene 1: start must be after the previous scene"},
            {"0 a\nend 0\n", "the end must be after the start of the last scene"},
            {"0 abcdefghijklmnopq\nend 5\n", "scene 0: the name must have 1..16 characters"},
        };
        for (String[] c : cases) {
            assertEquals(c[1], assertThrows(IllegalArgumentException.class, () -> Timeline.parse(c[0])).getMessage());
        }
    }
}
