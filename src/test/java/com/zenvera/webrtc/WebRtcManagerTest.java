/*
 * Drives WebRtcManager on loopback through its callback API: each test builds managers from config
 * maps, negotiates, and checks the SDP text the manager produces. await turns a callback that
 * receives one string into a blocking wait of at most 15 seconds. call runs a full
 * manager-to-manager offer/answer. videoPeerCalls instead negotiates with a plain
 * RTCPeerConnection built from the manager's own factory, so a test can edit the offer, push video
 * frames and answer follow-up offers. Every resource is pushed onto cleanups, which the after-each
 * hook pops last-first.
 */
package com.zenvera.webrtc;

import static org.junit.jupiter.api.Assertions.*;

import com.zenvera.config.SipConfig;

import dev.onvoid.webrtc.CreateSessionDescriptionObserver;
import dev.onvoid.webrtc.PeerConnectionFactory;
import dev.onvoid.webrtc.PeerConnectionObserver;
import dev.onvoid.webrtc.RTCAnswerOptions;
import dev.onvoid.webrtc.RTCConfiguration;
import dev.onvoid.webrtc.RTCIceCandidate;
import dev.onvoid.webrtc.RTCIceGatheringState;
import dev.onvoid.webrtc.RTCOfferOptions;
import dev.onvoid.webrtc.RTCPeerConnection;
import dev.onvoid.webrtc.RTCSdpType;
import dev.onvoid.webrtc.RTCSessionDescription;
import dev.onvoid.webrtc.SetSessionDescriptionObserver;
import dev.onvoid.webrtc.media.MediaDevices;
import dev.onvoid.webrtc.media.audio.AudioOptions;
import dev.onvoid.webrtc.media.audio.AudioTrack;
import dev.onvoid.webrtc.media.video.CustomVideoSource;
import dev.onvoid.webrtc.media.video.NativeI420Buffer;
import dev.onvoid.webrtc.media.video.VideoFrame;

import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.UnaryOperator;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Two managers (or a manager and a plain peer) on loopback, PulseAudio's null sink as sound card. */
class WebRtcManagerTest {

    /**
     * Used as a stack, so cleanups run in reverse order of registration: a peer or frame thread
     * added after its manager is stopped before that manager closes.
     */
    private final Deque<Runnable> cleanups = new ArrayDeque<>();
    /**
     * Last peer made by videoPeerCalls, kept so a test can go on negotiating with it after the
     * first answer.
     */
    private RTCPeerConnection videoPeer;

    @AfterEach
    void cleanUp() {
        while (!cleanups.isEmpty()) cleanups.pop().run();
    }

    private WebRtcManager manager(Map<String, String> config) {
        WebRtcManager m = new WebRtcManager(new SipConfig(config));
        // Registered even if the test closes the manager itself, so the tests rely on a second
        // close not failing.
        cleanups.push(m::close);
        return m;
    }

    private static String await(Consumer<Consumer<String>> call) throws Exception {
        CompletableFuture<String> result = new CompletableFuture<>();
        // The manager gets result::complete as its callback; a null result completes the future
        // with null, which is how tests detect an offer that was rejected.
        call.accept(result::complete);
        return result.get(15, TimeUnit.SECONDS);
    }

    private static CompletableFuture<Void> connected(WebRtcManager m) {
        CompletableFuture<Void> up = new CompletableFuture<>();
        // Only the CONNECTED state completes the future; any other state reported is ignored.
        m.setConnectionStateListener(state -> { if (state.equals("CONNECTED")) up.complete(null); });
        return up;
    }

    /** a calls b: offer, answer, answer applied, both CONNECTED. Returns a's offer. */
    private static String call(WebRtcManager a, WebRtcManager b) throws Exception {
        // Listeners are set before the offer so a CONNECTED transition during negotiation cannot
        // go unobserved.
        CompletableFuture<Void> aUp = connected(a), bUp = connected(b);
        String offer = await(a::createOffer);
        String answer = await(cb -> b.createAnswer(offer, cb));
        assertNotNull(answer);
        CompletableFuture<Void> applied = new CompletableFuture<>();
        a.setRemoteDescription(answer, () -> applied.complete(null));
        // Waits until a has applied the answer and both sides report CONNECTED, all within 20
        // seconds.
        CompletableFuture.allOf(applied, aUp, bUp).get(20, TimeUnit.SECONDS);
        return offer;
    }

    private static String field(String sdp, String prefix) {
        // Returns the rest of the first line with the prefix; for "a=ice-ufrag:abcd" and prefix
        // "a=ice-ufrag:" it gives "abcd", and it throws NoSuchElementException when no line
        // matches.
        return sdp.lines().filter(l -> l.startsWith(prefix)).findFirst().orElseThrow().substring(prefix.length());
    }

    @Test
    void callBetweenTwoManagersConnectsAndCloses() throws Exception {
        // The null sink's output is a known device; an unknown microphone leaves the default.
        WebRtcManager a = manager(Map.of("audioInputDevice", "Microfono inesistente",
                "audioOutputDevice", MediaDevices.getAudioRenderDevices().get(0).getName()));
        WebRtcManager b = manager(Map.of("videoEnabled", "true"));
        // An offer that cannot be applied is answered with null, and the manager still takes a call.
        assertNull(await(cb -> b.createAnswer("v=0\r\nnon valida\r\n", cb)));
        call(a, b);
        assertNotNull(a.getCurrentLocalSdp());

        // Closing clears both the local SDP and the factory; the cleanup will call close again
        // later.
        a.close();
        assertNull(a.getCurrentLocalSdp());
        assertNull(a.getPeerConnectionFactory());
    }

    @Test
    void holdOfferIsSendOnlyAndAnsweredResumeIsSendRecv() throws Exception {
        WebRtcManager a = manager(Map.of()), b = manager(Map.of());
        call(a, b);

        // A hold offer must only send; b's answer to it must mirror that as recvonly.
        String hold = await(cb -> a.createHoldOffer(true, cb));
        assertTrue(hold.contains("a=sendonly"));
        assertFalse(hold.contains("a=sendrecv"));
        assertTrue(await(cb -> b.handleReInvite(hold, cb)).contains("a=recvonly"));

        // Passing false builds the resume offer, which goes back to sendrecv.
        assertTrue(await(cb -> a.createHoldOffer(false, cb)).contains("a=sendrecv"));
    }

    @Test
    void reInviteWithSameMediaKeepsTheLocalSdpChangedMediaRenegotiates() throws Exception {
        WebRtcManager a = manager(Map.of()), b = manager(Map.of());
        String offer = call(a, b);
        String local = b.getCurrentLocalSdp();

        // Re-sending the identical offer must return the same local SDP string unchanged.
        assertEquals(local, await(cb -> b.handleReInvite(offer, cb)));

        // An ICE restart: new credentials on the same m= lines.
        String restart = offer.replace(field(offer, "a=ice-ufrag:"), "rstU")
                .replace(field(offer, "a=ice-pwd:"), "restartedPassword0123456789");
        String renegotiated = await(cb -> b.handleReInvite(restart, cb));
        // A restart must produce a fresh local ufrag and an answer that already carries
        // candidates.
        assertNotEquals(field(local, "a=ice-ufrag:"), field(renegotiated, "a=ice-ufrag:"));
        assertTrue(renegotiated.contains("a=candidate:"), "answer senza candidates dopo ICE restart");
    }

    /**
     * A plain peer from b's factory offers audio and a CustomVideoSource video track, the offer
     * edited by the test; b answers it and the peer applies the answer.
     */
    private CustomVideoSource videoPeerCalls(WebRtcManager b, UnaryOperator<String> editOffer) throws Exception {
        // The peer comes from b's own factory, so it needs no second factory of its own.
        PeerConnectionFactory factory = b.getPeerConnectionFactory();
        CompletableFuture<String> gathered = new CompletableFuture<>();
        // One-element holder so the observer can reach the peer, which is only assigned after the
        // observer is built.
        RTCPeerConnection[] peer = new RTCPeerConnection[1];
        peer[0] = factory.createPeerConnection(new RTCConfiguration(), new PeerConnectionObserver() {
            @Override public void onIceCandidate(RTCIceCandidate candidate) {}
            @Override public void onIceGatheringChange(RTCIceGatheringState state) {
                // Completing only when gathering is done means the returned offer already lists
                // all candidates, so no trickle exchange is needed.
                if (state == RTCIceGatheringState.COMPLETE) gathered.complete(peer[0].getLocalDescription().sdp);
            }
        });
        videoPeer = peer[0];
        CustomVideoSource source = new CustomVideoSource();
        // Registered after the manager, so the peer closes and the source is disposed before b
        // closes.
        cleanups.push(() -> { peer[0].close(); source.dispose(); });
        AudioTrack audio = factory.createAudioTrack("peer-audio", factory.createAudioSource(new AudioOptions()));
        peer[0].addTrack(audio, List.of("peer"));
        peer[0].addTrack(factory.createVideoTrack("peer-video", source), List.of("peer"));

        peer[0].createOffer(new RTCOfferOptions(), new CreateSessionDescriptionObserver() {
            // Applying the offer starts ICE gathering, which ends in onIceGatheringChange
            // completing gathered.
            @Override public void onSuccess(RTCSessionDescription offer) { peer[0].setLocalDescription(offer, observer(null)); }
            @Override public void onFailure(String error) { gathered.completeExceptionally(new AssertionError(error)); }
        });
        String edited = editOffer.apply(gathered.get(15, TimeUnit.SECONDS));

        String answer = await(cb -> b.createAnswer(edited, cb));
        assertNotNull(answer, "nessuna answer");
        CompletableFuture<Void> applied = new CompletableFuture<>();
        peer[0].setRemoteDescription(new RTCSessionDescription(RTCSdpType.ANSWER, answer), observer(applied));
        applied.get(15, TimeUnit.SECONDS);
        return source;
    }

    /**
     * With a null future the outcome is ignored, so failures of those calls go unnoticed.
     */
    private static SetSessionDescriptionObserver observer(CompletableFuture<Void> done) {
        return new SetSessionDescriptionObserver() {
            @Override public void onSuccess() { if (done != null) done.complete(null); }
            @Override public void onFailure(String error) { if (done != null) done.completeExceptionally(new AssertionError(error)); }
        };
    }

    @Test
    void bundleOfferWithDifferingVideoCredentialsIsAnsweredAndVideoOffTurnsItInactive() throws Exception {
        WebRtcManager b = manager(Map.of());
        videoPeerCalls(b, offer -> {
            // field returns the first credentials in the offer; replacing them only from m=video
            // on gives video its own ufrag and password while the BUNDLE group still joins both
            // sections.
            int video = offer.indexOf("m=video");
            assertTrue(offer.contains("a=group:BUNDLE") && video > 0);
            String videoSection = offer.substring(video)
                    .replace("a=ice-ufrag:" + field(offer, "a=ice-ufrag:"), "a=ice-ufrag:vidU")
                    .replace("a=ice-pwd:" + field(offer, "a=ice-pwd:"), "a=ice-pwd:videoPassword0123456789ab");
            return offer.substring(0, video) + videoSection;
        });

        String local = b.getCurrentLocalSdp();
        // Passing false asks b for an offer that turns video off.
        String off = await(cb -> b.createVideoOffer(false, cb));
        // As an offer it takes the offerer's DTLS role; all else before the video section is kept.
        int video = off.indexOf("m=video");
        // Everything before the video section must equal b's current local SDP, except that the
        // answerer's setup:active becomes actpass.
        assertEquals(local.substring(0, local.indexOf("m=video")).replace("a=setup:active", "a=setup:actpass"),
                off.substring(0, video));
        assertTrue(off.substring(video).contains("a=inactive\r\n"));
        // The video section may carry no direction other than inactive.
        assertFalse(off.substring(video).matches("(?s).*a=(sendrecv|sendonly|recvonly)\r\n.*"));
        // No blank lines and an equal line count: the offer rewrites lines in place, adding or
        // dropping none.
        assertFalse(off.contains("\r\n\r\n"));
        assertEquals(local.split("\r\n", -1).length, off.split("\r\n", -1).length);

        // The peer answers the video-off offer, and b applies that answer.
        CompletableFuture<Void> applied = new CompletableFuture<>();
        // The peer takes the video-off offer as remote, answers it, and b applies that answer;
        // applied completes only from b's callback.
        videoPeer.setRemoteDescription(new RTCSessionDescription(RTCSdpType.OFFER, off), observer(null));
        videoPeer.createAnswer(new RTCAnswerOptions(), new CreateSessionDescriptionObserver() {
            @Override public void onSuccess(RTCSessionDescription answer) {
                videoPeer.setLocalDescription(answer, observer(null));
                b.setRemoteDescription(answer.sdp, () -> applied.complete(null));
            }
            @Override public void onFailure(String error) { applied.completeExceptionally(new AssertionError(error)); }
        });
        applied.get(15, TimeUnit.SECONDS);
    }

    @Test
    void remoteVideoReachesTheSinkUntilVideoIsDisabled() throws Exception {
        WebRtcManager b = manager(Map.of());
        AtomicInteger frames = new AtomicInteger();
        b.setRemoteVideoSink(frame -> frames.incrementAndGet());
        CustomVideoSource source = videoPeerCalls(b, UnaryOperator.identity());

        Thread pusher = new Thread(() -> {
            while (!Thread.currentThread().isInterrupted()) {
                // A 320x240 frame about every 33 ms, roughly 30 per second; releasing after the
                // push drops this thread's reference.
                VideoFrame frame = new VideoFrame(NativeI420Buffer.allocate(320, 240), System.nanoTime());
                source.pushFrame(frame);
                frame.release();
                try { Thread.sleep(33); } catch (InterruptedException e) { return; }
            }
        });
        pusher.start();
        // Pushed after the peer's cleanup, so the pusher is interrupted before the source it feeds
        // is disposed.
        cleanups.push(pusher::interrupt);
        // Polls every 100 ms for at most 150 rounds, 15 seconds in all, until the first remote
        // frame arrives.
        for (int i = 0; i < 150 && frames.get() == 0; i++) Thread.sleep(100);
        assertTrue(frames.get() > 0, "nessun frame remoto");

        b.setVideoEnabled(false);
        // A 300 ms grace lets frames already in flight land; after that the count must stay the
        // same for a full second.
        Thread.sleep(300);
        int afterDisable = frames.get();
        Thread.sleep(1000);
        assertEquals(afterDisable, frames.get());
    }

    @Test
    void muteSetBeforeTheCallHoldsForItsTrack() throws Exception {
        WebRtcManager a = manager(Map.of());
        // Before any call there is no audio track, and the level reads -1.
        assertEquals(-1, a.getAudioSignalLevel());
        // Mute is set before the track exists; creating the offer makes the track, which must
        // start disabled.
        a.setAudioMuted(true);
        await(a::createOffer);

        // Reads the private localAudioTrack field by reflection to check the track's enabled flag
        // directly.
        Field track = WebRtcManager.class.getDeclaredField("localAudioTrack");
        track.setAccessible(true);
        assertFalse(((AudioTrack) track.get(a)).isEnabled());
        a.setAudioMuted(false);
        assertTrue(((AudioTrack) track.get(a)).isEnabled());
    }
}
