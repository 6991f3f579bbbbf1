package com.zenvera.webrtc;

import com.zenvera.config.SipConfig;

import dev.onvoid.webrtc.CreateSessionDescriptionObserver;
import dev.onvoid.webrtc.PeerConnectionFactory;
import dev.onvoid.webrtc.PeerConnectionObserver;
import dev.onvoid.webrtc.RTCAnswerOptions;
import dev.onvoid.webrtc.RTCBundlePolicy;
import dev.onvoid.webrtc.RTCConfiguration;
import dev.onvoid.webrtc.RTCDataChannel;
import dev.onvoid.webrtc.RTCIceCandidate;
import dev.onvoid.webrtc.RTCIceConnectionState;
import dev.onvoid.webrtc.RTCIceGatheringState;
import dev.onvoid.webrtc.RTCIceServer;
import dev.onvoid.webrtc.RTCOfferOptions;
import dev.onvoid.webrtc.RTCPeerConnection;
import dev.onvoid.webrtc.RTCPeerConnectionState;
import dev.onvoid.webrtc.RTCRtcpMuxPolicy;
import dev.onvoid.webrtc.RTCRtpReceiver;
import dev.onvoid.webrtc.RTCRtpSender;
import dev.onvoid.webrtc.RTCRtpTransceiver;
import dev.onvoid.webrtc.RTCSdpType;
import dev.onvoid.webrtc.RTCSessionDescription;
import dev.onvoid.webrtc.RTCSignalingState;
import dev.onvoid.webrtc.SetSessionDescriptionObserver;
import dev.onvoid.webrtc.media.MediaDevices;
import dev.onvoid.webrtc.media.MediaStreamTrack;
import dev.onvoid.webrtc.media.audio.AudioDevice;
import dev.onvoid.webrtc.media.audio.AudioDeviceModule;
import dev.onvoid.webrtc.media.audio.AudioOptions;
import dev.onvoid.webrtc.media.audio.AudioTrack;
import dev.onvoid.webrtc.media.audio.AudioTrackSource;
import dev.onvoid.webrtc.media.video.VideoCaptureCapability;
import dev.onvoid.webrtc.media.video.VideoDevice;
import dev.onvoid.webrtc.media.video.VideoDeviceSource;
import dev.onvoid.webrtc.media.video.VideoTrack;
import dev.onvoid.webrtc.media.video.VideoTrackSink;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebRtcManager {
    
    private static final Logger logger = LoggerFactory.getLogger(WebRtcManager.class);
    
    private final SipConfig config;
    
    private PeerConnectionFactory peerConnectionFactory;
    private RTCPeerConnection peerConnection;
    
    private AudioDeviceModule audioDeviceModule;
    private VideoDeviceSource videoDeviceSource;
    private VideoTrack localVideoTrack;
    private AudioTrack localAudioTrack;
    private VideoTrackSink localVideoSink;
    private VideoTrackSink remoteVideoSink;
    private VideoTrack remoteVideoTrack;
    
    private boolean videoEnabled;
    private boolean audioMuted;
    
    private Consumer<String> iceStateListener;
    private Consumer<String> connectionStateListener;
    private Consumer<String> pendingSdpCallback;
    private Timer iceGatheringTimer;
    
    /** Timeout di sicurezza massimo — usato come ceiling se il primo candidate non arriva mai */
    private static final long ICE_GATHERING_TIMEOUT_MS = 5000;
    /** Dopo ricezione del primo candidate, aspetta altri 150ms per candidates correlati */
    private static final long ICE_FIRST_CANDIDATE_DELAY_MS = 150;
    private volatile boolean iceFirstCandidateReceived = false;
    
    public WebRtcManager(SipConfig config) {
        this.config = config;
        this.videoEnabled = config.isVideoEnabled();
        initialize();
    }
    
    public void setIceStateListener(Consumer<String> listener) {
        this.iceStateListener = listener;
    }
    
    public void setConnectionStateListener(Consumer<String> listener) {
        this.connectionStateListener = listener;
    }
    
    private void initialize() {
        try {
            logger.info("Inizializzazione WebRTC...");
            
            audioDeviceModule = new AudioDeviceModule();
            
            if (config.getAudioInputDevice() != null) {
                audioDeviceModule.setRecordingDevice(config.getAudioInputDevice());
                logger.info("Microfono selezionato: {}", config.getAudioInputDevice().getName());
            }
            
            if (config.getAudioOutputDevice() != null) {
                audioDeviceModule.setPlayoutDevice(config.getAudioOutputDevice());
                logger.info("Altoparlante selezionato: {}", config.getAudioOutputDevice().getName());
            }
            
            // Crea PeerConnectionFactory con AudioDeviceModule esplicito
            peerConnectionFactory = new PeerConnectionFactory(audioDeviceModule);
            
            logger.info("WebRTC inizializzato correttamente");
            
        } catch (Throwable e) {
            logger.error("Errore durante l'inizializzazione WebRTC", e);
            throw new RuntimeException("Impossibile inizializzare WebRTC: " + e.getMessage(), e);
        }
    }
    
    public void createOffer(Consumer<String> sdpCallback) {
        try {
            // Salva il callback: verrà chiamato quando ICE gathering è completo
            this.pendingSdpCallback = sdpCallback;
            
            // This reuses an existing peer connection, because createPeerConnection returns early
            // when one is already set.
            createPeerConnection();
            addLocalTracks();
            
            // Crea l'offerta
            RTCOfferOptions options = new RTCOfferOptions();
            // On any failure in this chain, no timer is started and the stored callback gets null.
            peerConnection.createOffer(options, new CreateSessionDescriptionObserver() {
                @Override
                public void onSuccess(RTCSessionDescription description) {
                    logger.info("Offerta SDP creata, attendo ICE gathering...");
                    peerConnection.setLocalDescription(description, new SetSessionDescriptionObserver() {
                        @Override
                        public void onSuccess() {
                            logger.info("Local description impostata, ICE gathering in corso...");
                            // Avvia timeout: se il gathering non è completo entro ICE_GATHERING_TIMEOUT_MS,
                            // invia comunque l'SDP con i candidates già gathered
                            startIceGatheringTimeout();
                        }
                        
                        @Override
                        public void onFailure(String error) {
                            logger.error("Errore setLocalDescription: {}", error);
                            failPendingSdpCallback();
                        }
                    });
                }
                
                @Override
                public void onFailure(String error) {
                    logger.error("Errore creazione offerta: {}", error);
                    failPendingSdpCallback();
                }
            });
            
        } catch (Throwable e) {
            logger.error("Errore creazione offerta", e);
            failPendingSdpCallback();
        }
    }
    
    public void createAnswer(String remoteSdp, Consumer<String> sdpCallback) {
        try {
            // Salva il callback: verrà chiamato quando ICE gathering è completo
            this.pendingSdpCallback = sdpCallback;
            
            createPeerConnection();
            
            // Unifica le ICE credentials audio/video
            // prima di applicare la remoteDescription
            String sdpToUse = unifyIceCredentialsForBundle(remoteSdp);
            
            // Imposta la remote description
            RTCSessionDescription remoteDescription = new RTCSessionDescription(
                RTCSdpType.OFFER, sdpToUse);
            
            peerConnection.setRemoteDescription(remoteDescription, new SetSessionDescriptionObserver() {
                @Override
                public void onSuccess() {
                    logger.info("Remote description impostata");
                    // Local tracks are added only after the remote offer is applied, so they can
                    // be matched to the transceivers that the offer created.
                    addLocalTracks();
                    
                    RTCAnswerOptions options = new RTCAnswerOptions();
                    peerConnection.createAnswer(options, new CreateSessionDescriptionObserver() {
                        @Override
                        public void onSuccess(RTCSessionDescription description) {
                            logger.info("Answer SDP creata, attendo ICE gathering...");
                            peerConnection.setLocalDescription(description, new SetSessionDescriptionObserver() {
                                @Override
                                public void onSuccess() {
                                    logger.info("Local description impostata, ICE gathering in corso...");
                                    // Avvia timeout: se il gathering non è completo entro ICE_GATHERING_TIMEOUT_MS,
                                    // invia comunque l'SDP con i candidates già gathered
                                    startIceGatheringTimeout();
                                }
                                
                                @Override
                                public void onFailure(String error) {
                                    logger.error("Errore setLocalDescription: {}", error);
                                    failPendingSdpCallback();
                                }
                            });
                        }
                        
                        @Override
                        public void onFailure(String error) {
                            logger.error("Errore creazione answer: {}", error);
                            failPendingSdpCallback();
                        }
                    });
                }
                
                @Override
                public void onFailure(String error) {
                    logger.error("Errore setRemoteDescription: {}", error);
                    failPendingSdpCallback();
                }
            });
            
        } catch (Throwable e) {
            logger.error("Errore creazione answer", e);
            failPendingSdpCallback();
        }
    }

    /**
     * Rinegoziazione locale per hold/resume: in hold sostituisce a=sendrecv con a=sendonly,
     * in resume usa l'offerta così com'è.
     */
    public void createHoldOffer(boolean hold, Consumer<String> sdpCallback) {
        if (peerConnection == null) {
            logger.error("createHoldOffer: peerConnection è null");
            sdpCallback.accept(null);
            return;
        }
        RTCOfferOptions options = new RTCOfferOptions();
        peerConnection.createOffer(options, new CreateSessionDescriptionObserver() {
            @Override
            public void onSuccess(RTCSessionDescription description) {
                String sdp = description.sdp;
                // This plain text replace changes every "a=sendrecv" in the SDP, in all media
                // sections. Resume returns the fresh offer unchanged, whatever directions it
                // contains.
                if (hold) {
                    sdp = sdp.replace("a=sendrecv", "a=sendonly");
                }
                // The SDP passed to setLocalDescription is the one sent, so the local state
                // matches what the peer receives.
                final String finalSdp = sdp; // per usarla nel callback di setLocalDescription
                RTCSessionDescription modifiedDesc = new RTCSessionDescription(RTCSdpType.OFFER, finalSdp);
                peerConnection.setLocalDescription(modifiedDesc, new SetSessionDescriptionObserver() {
                    @Override
                    public void onSuccess() {
                        logger.info("Hold/resume SDP impostato (hold={})", hold);
                        // Unlike createOffer, this does not wait for ICE gathering. The SDP
                        // carries the candidates already present in the fresh offer.
                        sdpCallback.accept(finalSdp);
                    }
                    @Override
                    public void onFailure(String error) {
                        logger.error("Hold setLocalDescription failed: {}", error);
                        sdpCallback.accept(null);
                    }
                });
            }
            @Override
            public void onFailure(String error) {
                logger.error("Hold createOffer failed: {}", error);
                sdpCallback.accept(null);
            }
        });
    }

    /**
     * Rinegoziazione locale per abilitare/disabilitare il video mid-call.
     * - videoOn=true:  nuova offerta WebRTC impostata come local description.
     * - videoOn=false: SDP locale corrente clonato con la sezione video a=inactive (nessuna nuova offerta),
     *   impostato come local description.
     * Chiama sempre sdpCallback.accept(sdp) oppure accept(null) in caso di errore.
     */
    public void createVideoOffer(boolean videoOn, Consumer<String> sdpCallback) {
        if (peerConnection == null) { sdpCallback.accept(null); return; }

        // Turning video off creates no new offer. The returned SDP is set as the local offer, so the
        // peer's answer to it can then be applied.
        if (!videoOn) {
            // Disabilitazione video: usa l'SDP corrente già negoziato invece di createOffer(),
            // clonandolo con a=inactive sulla sezione video.
            String currentSdp = getCurrentLocalSdp();
            if (currentSdp == null) {
                logger.error("createVideoOffer(off): getCurrentLocalSdp() è null");
                sdpCallback.accept(null);
                return;
            }
            // The current local SDP may be an answer. Only the video direction is rewritten, and
            // the DTLS role becomes the actpass that an offer must carry.
            String modifiedSdp = setVideoDirection(currentSdp, "inactive")
                    .replaceAll("a=setup:(active|passive)", "a=setup:actpass");
            logger.info("createVideoOffer(off): SDP modificata con a=inactive sulla sezione video");
            peerConnection.setLocalDescription(new RTCSessionDescription(RTCSdpType.OFFER, modifiedSdp),
                    new SetSessionDescriptionObserver() {
                @Override
                public void onSuccess() { sdpCallback.accept(modifiedSdp); }
                @Override
                public void onFailure(String error) {
                    logger.error("createVideoOffer(off) setLocalDescription failed: {}", error);
                    sdpCallback.accept(null);
                }
            });
            return;
        }

        // Abilitazione video: nuova offerta completa
        RTCOfferOptions options = new RTCOfferOptions();
        peerConnection.createOffer(options, new CreateSessionDescriptionObserver() {
            @Override
            public void onSuccess(RTCSessionDescription description) {
                peerConnection.setLocalDescription(description, new SetSessionDescriptionObserver() {
                    @Override
                    public void onSuccess() { sdpCallback.accept(description.sdp); }
                    @Override
                    public void onFailure(String error) {
                        logger.error("createVideoOffer setLocalDescription failed: {}", error);
                        sdpCallback.accept(null);
                    }
                });
            }
            @Override
            public void onFailure(String error) {
                logger.error("createVideoOffer createOffer failed: {}", error);
                sdpCallback.accept(null);
            }
        });
    }

    /**
     * Modifica direzione del media sulla sezione m=video:
     * sostituisce qualsiasi a=sendrecv/sendonly/recvonly/inactive con la direzione specificata.
     */
    private String setVideoDirection(String sdp, String direction) {
        // Splitting with limit -1 keeps trailing empty strings, and the "\r\n" appended after the
        // last piece is dropped on return, so the rebuilt SDP keeps the same lines and ending.
        String[] lines = sdp.split("\r\n", -1);
        StringBuilder sb = new StringBuilder();
        boolean inVideo = false;
        for (String line : lines) {
            // Each m= line opens a new media section, so inVideo is true only from "m=video" up to
            // the next m= line. Direction lines in the session-level block, before any m= line,
            // are never touched.
            if (line.startsWith("m=")) {
                inVideo = line.startsWith("m=video");
            }
            // Only exact direction lines are replaced. A line with trailing whitespace or a
            // "\n"-only line ending does not match, because the split is on "\r\n" alone.
            if (inVideo && (line.equals("a=sendrecv") || line.equals("a=sendonly")
                    || line.equals("a=recvonly") || line.equals("a=inactive"))) {
                sb.append("a=").append(direction).append("\r\n");
            } else {
                sb.append(line).append("\r\n");
            }
        }
        return sb.substring(0, sb.length() - 2);
    }

    /**
     * Restituisce l'SDP locale corrente (già negoziata), oppure null se non disponibile.
     */
    public String getCurrentLocalSdp() {
        RTCPeerConnection pc = peerConnection;
        if (pc == null) return null;
        RTCSessionDescription desc = pc.getLocalDescription();
        return (desc != null) ? desc.sdp : null;
    }

    /**
     * Gestisce un re-INVITE ricevuto dal lato remoto.
     * Se il media non è cambiato (es. solo rinnovo del session timer) risponde con l'SDP
     * locale corrente senza toccare la PeerConnection; altrimenti esegue la
     * rinegoziazione completa.
     */
    public void handleReInvite(String remoteSdp, Consumer<String> sdpCallback) {
        if (peerConnection == null) {
            logger.error("handleReInvite chiamato ma peerConnection è null");
            sdpCallback.accept(null);
            return;
        }

        // Controlla se il media è realmente cambiato rispetto a quanto già negoziato
        RTCSessionDescription currentRemote = peerConnection.getRemoteDescription();
        // Without a current remote description there is nothing to compare against, so the
        // re-INVITE always goes through full renegotiation.
        boolean sessionTimerOnly = (currentRemote != null) &&
                !isMediaChanged(currentRemote.sdp, remoteSdp);

        if (sessionTimerOnly) {
            // Solo rinnovo session timer: rispondi con l'SDP locale corrente
            // SENZA chiamare setRemoteDescription / createAnswer / setLocalDescription.
            String currentSdp = getCurrentLocalSdp();
            if (currentSdp != null) {
                logger.info("Re-INVITE session timer: rispondo con SDP locale corrente (nessuna rinegoziazione)");
                sdpCallback.accept(currentSdp);
            } else {
                logger.warn("Re-INVITE session timer: SDP locale non disponibile, forzo rinegoziazione");
                doReInviteRenegotiation(remoteSdp, sdpCallback);
            }
            return;
        }

        // Cambio media reale
        logger.info("Re-INVITE con cambio media, eseguo rinegoziazione completa");
        doReInviteRenegotiation(remoteSdp, sdpCallback);
    }

    /**
     * Rinegoziazione completa dello stack WebRTC (setRemoteDescription + createAnswer + setLocalDescription).
     */
    private void doReInviteRenegotiation(String remoteSdp, Consumer<String> sdpCallback) {
        // The unified credentials are applied here as in createAnswer, so a renegotiated offer is
        // treated the same way as the initial one.
        String sdpToUse = unifyIceCredentialsForBundle(remoteSdp);
        RTCSessionDescription remoteDescription = new RTCSessionDescription(RTCSdpType.OFFER, sdpToUse);
        peerConnection.setRemoteDescription(remoteDescription, new SetSessionDescriptionObserver() {
            @Override
            public void onSuccess() {
                logger.info("Re-INVITE: remote description impostata");
                RTCAnswerOptions options = new RTCAnswerOptions();
                peerConnection.createAnswer(options, new CreateSessionDescriptionObserver() {
                    @Override
                    public void onSuccess(RTCSessionDescription description) {
                        // A new local ufrag is an ICE restart, whose answer has no candidates yet.
                        String currentSdp = getCurrentLocalSdp();
                        boolean iceRestart = currentSdp == null || !description.sdp.contains(
                                "a=ice-ufrag:" + extractSdpField(currentSdp, "a=ice-ufrag:") + "\r\n");
                        peerConnection.setLocalDescription(description, new SetSessionDescriptionObserver() {
                            @Override
                            public void onSuccess() {
                                logger.info("Re-INVITE: answer creata (rinegoziazione completa)");
                                // Without an ICE restart the answer already carries the gathered
                                // candidates; after one it waits for the new gathering, as in
                                // createAnswer.
                                if (iceRestart) {
                                    pendingSdpCallback = sdpCallback;
                                    startIceGatheringTimeout();
                                } else {
                                    sdpCallback.accept(description.sdp);
                                }
                            }
                            @Override
                            public void onFailure(String error) {
                                logger.error("Re-INVITE setLocalDescription failed: {}", error);
                                sdpCallback.accept(null);
                            }
                        });
                    }
                    @Override
                    public void onFailure(String error) {
                        logger.error("Re-INVITE createAnswer failed: {}", error);
                        sdpCallback.accept(null);
                    }
                });
            }
            @Override
            public void onFailure(String error) {
                logger.error("Re-INVITE setRemoteDescription failed: {}", error);
                sdpCallback.accept(null);
            }
        });
    }

    /**
     * Confronta due SDP per determinare se il contenuto media è realmente cambiato.
     * Confronta il primo ice-ufrag e le linee m=, c= e di direzione; "a=connection:new" non è
     * considerato un cambio media. Se uno dei due SDP è null il media è considerato cambiato.
     */
    private boolean isMediaChanged(String oldSdp, String newSdp) {
        // When either SDP is null, the media counts as changed, which forces a full renegotiation.
        if (oldSdp == null || newSdp == null) return true;

        // Un ice-ufrag diverso indica un ICE restart
        String oldIceUfrag = extractSdpField(oldSdp, "a=ice-ufrag:");
        String newIceUfrag = extractSdpField(newSdp, "a=ice-ufrag:");
        // Only the first ufrag in each SDP is compared. If either side has no ufrag, this check is
        // skipped and the decision rests on the media lines alone.
        if (oldIceUfrag != null && newIceUfrag != null &&
                !oldIceUfrag.equals(newIceUfrag)) {
            logger.info("Re-INVITE: ICE restart rilevato (ufrag {} → {})", oldIceUfrag, newIceUfrag);
            return true;
        }

        // Controlla le linee m=, c= e di direzione (es. aggiunta/rimozione m=video, hold, nuovo
        // indirizzo media)
        String oldMedia = extractMediaLines(oldSdp);
        String newMedia = extractMediaLines(newSdp);
        if (!oldMedia.equals(newMedia)) {
            logger.info("Re-INVITE: media description cambiata");
            return true;
        }

        // Stesso ufrag e stesse linee media → nessuna rinegoziazione necessaria.
        logger.info("Re-INVITE: nessun cambio media rilevato (ice-ufrag={}, a=connection:new ignorato)",
                newIceUfrag);
        return false;
    }

    /** Estrae il valore della prima linea SDP che inizia con il prefisso dato */
    private String extractSdpField(String sdp, String prefix) {
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith(prefix)) {
                return line.substring(prefix.length()).trim();
            }
        }
        return null;
    }

    /** Estrae le linee m=, c= e di direzione per confrontare le sezioni media */
    private String extractMediaLines(String sdp) {
        StringBuilder sb = new StringBuilder();
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith("m=") || line.startsWith("c=")
                    || line.matches("a=(sendrecv|sendonly|recvonly|inactive)")) sb.append(line).append("\n");
        }
        return sb.toString();
    }

    /**
     * Se l'SDP ha credenziali ICE diverse tra le sezioni media, riscrive quelle
     * delle sezioni successive con le credenziali della prima sezione (audio).
     */
    private String unifyIceCredentialsForBundle(String sdp) {
        // Raccoglie tutti i ufrag/pwd trovati in ogni sezione m=
        List<String> ufrags = new ArrayList<>();
        List<String> pwds = new ArrayList<>();
        boolean inMediaSection = false;
        String currentUfrag = null, currentPwd = null;

        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith("m=")) {
                // Each section is committed when the next m= line starts. The last section is
                // committed after the loop.
                if (inMediaSection && currentUfrag != null) {
                    ufrags.add(currentUfrag);
                    // A missing pwd is stored as "". If the first section lacked a pwd, the
                    // rewritten sections get an empty "a=ice-pwd:" value.
                    pwds.add(currentPwd != null ? currentPwd : "");
                }
                inMediaSection = true;
                currentUfrag = null;
                currentPwd = null;
            }
            if (inMediaSection) {
                if (line.startsWith("a=ice-ufrag:")) {
                    currentUfrag = line.substring("a=ice-ufrag:".length()).trim();
                } else if (line.startsWith("a=ice-pwd:")) {
                    currentPwd = line.substring("a=ice-pwd:".length()).trim();
                }
            }
        }
        if (inMediaSection && currentUfrag != null) {
            ufrags.add(currentUfrag);
            pwds.add(currentPwd != null ? currentPwd : "");
        }

        // Se c'è solo una sezione media o sono già uguali, non serve intervenire
        if (ufrags.size() < 2) return sdp;
        boolean allSame = ufrags.stream().distinct().count() == 1;
        if (allSame) return sdp;

        // Usa i credenziali della sezione AUDIO (prima sezione m=)
        String masterUfrag = ufrags.get(0);
        String masterPwd = pwds.get(0);
        logger.info("SDP ha ICE credentials diverse per audio/video ({}), unifico con ufrag audio: {}",
                String.join(" vs ", ufrags), masterUfrag);

        // Riscrive tutti i ufrag/pwd dalla seconda sezione m= in poi con quelli della prima
        StringBuilder result = new StringBuilder();
        int mediaIndex = -1;

        // Line endings are normalised to "\r\n" only on the rewrite path. Rewriting is keyed on
        // mediaIndex > 0, so every ufrag and pwd line from the second m= section on is replaced,
        // whether or not that section was counted above.
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith("m=")) mediaIndex++;
            if (mediaIndex > 0) {
                if (line.startsWith("a=ice-ufrag:")) {
                    result.append("a=ice-ufrag:").append(masterUfrag).append("\r\n");
                    continue;
                }
                if (line.startsWith("a=ice-pwd:")) {
                    result.append("a=ice-pwd:").append(masterPwd).append("\r\n");
                    continue;
                }
            }
            result.append(line).append("\r\n");
        }
        return result.toString();
    }

    /**
     * This handles only answers, as the type is fixed to ANSWER. With no peer connection, and on
     * failure, onSuccess is never run and nothing is signalled to the caller.
     */
    public void setRemoteDescription(String sdp, Runnable onSuccess) {
        if (peerConnection == null) {
            logger.error("setRemoteDescription chiamato ma peerConnection è null");
            return;
        }
        RTCSessionDescription remoteDescription = new RTCSessionDescription(
            RTCSdpType.ANSWER, sdp);

        peerConnection.setRemoteDescription(remoteDescription, new SetSessionDescriptionObserver() {
            @Override
            public void onSuccess() {
                logger.info("Remote description (answer) impostata");
                onSuccess.run();
            }
            
            @Override
            public void onFailure(String error) {
                logger.error("Errore setRemoteDescription: {}", error);
            }
        });
    }
    
    private void createPeerConnection() {
        // Only one peer connection exists per manager. closeConnection clears it so the next call
        // builds a fresh one.
        if (peerConnection != null) {
            return;
        }
        
        RTCConfiguration configuration = new RTCConfiguration();
        
        // Server ICE (per trovare IP pubblico/NAT)
        List<RTCIceServer> iceServers = new ArrayList<>();
        
        // STUN server - per trovare IP pubblico
        String stunServer = config.getStunServer();
        if (stunServer != null && !stunServer.isEmpty()) {
            // A bare host gets the scheme prefix. For example, "stun.example:3478" becomes
            // "stun:stun.example:3478". Values that already have stun: or stuns: are kept as they
            // are.
            if (!stunServer.startsWith("stun:") && !stunServer.startsWith("stuns:")) {
                stunServer = "stun:" + stunServer;
            }
            RTCIceServer stunIceServer = new RTCIceServer();
            stunIceServer.urls.add(stunServer);
            iceServers.add(stunIceServer);
        }
        
        // TURN server - per relay se STUN fallisce
        String turnServer = config.getTurnServer();
        if (turnServer != null && !turnServer.isEmpty()) {
            if (!turnServer.startsWith("turn:") && !turnServer.startsWith("turns:")) {
                turnServer = "turn:" + turnServer;
            }
            RTCIceServer turnIceServer = new RTCIceServer();
            turnIceServer.urls.add(turnServer);
            // A null username or password from the config becomes "", so the RTCIceServer fields
            // are never null.
            turnIceServer.username = config.getTurnUsername() != null ? config.getTurnUsername() : "";
            turnIceServer.password = config.getTurnPassword() != null ? config.getTurnPassword() : "";
            iceServers.add(turnIceServer);
            logger.info("TURN server configurato: {} (user: {})", turnServer, turnIceServer.username);
        }
        
        configuration.iceServers = iceServers;
        
        // BUNDLE bilanciato, rtcp-mux obbligatorio
        configuration.bundlePolicy = RTCBundlePolicy.BALANCED;
        configuration.rtcpMuxPolicy = RTCRtcpMuxPolicy.REQUIRE;
        
        peerConnection = peerConnectionFactory.createPeerConnection(configuration, new PeerConnectionObserver() {
            @Override
            public void onIceCandidate(RTCIceCandidate candidate) {
                logger.debug("ICE candidate: {}", candidate.sdp);
                // Quando arriva il primo candidate, aspetta solo un breve delay
                // invece del timeout massimo.
                if (!iceFirstCandidateReceived && pendingSdpCallback != null) {
                    iceFirstCandidateReceived = true;
                    logger.info("Primo ICE candidate ricevuto, riduco timeout a {}ms",
                            ICE_FIRST_CANDIDATE_DELAY_MS);
                    startIceGatheringShortTimer();
                }
            }
            
            @Override
            public void onIceConnectionChange(RTCIceConnectionState state) {
                logger.info("ICE connection state: {}", state);
                if (iceStateListener != null) {
                    iceStateListener.accept(state.name());
                }
            }
            
            @Override
            public void onConnectionChange(RTCPeerConnectionState state) {
                logger.info("Connection state: {}", state);
                if (connectionStateListener != null) {
                    connectionStateListener.accept(state.name());
                }
            }
            
            @Override
            public void onTrack(RTCRtpTransceiver transceiver) {
                // Only video tracks are stored. If the sink is set after the track arrives, it is
                // attached only through setVideoEnabled(true).
                MediaStreamTrack track = transceiver.getReceiver().getTrack();
                logger.info("Track ricevuta: {} - {}", track.getKind(), track.getId());
                if (track.getKind().equals("video")) {
                    remoteVideoTrack = (VideoTrack) track;
                    if (remoteVideoSink != null) {
                        logger.info("Aggiunta remoteVideoSink alla video track remota");
                        remoteVideoTrack.addSink(remoteVideoSink);
                    } else {
                        logger.warn("Video track remota ricevuta ma remoteVideoSink è NULL! Il video remoto non verrà visualizzato.");
                    }
                }
            }
            
            @Override
            public void onRemoveTrack(RTCRtpReceiver receiver) {
                logger.info("Track rimossa");
            }
            
            @Override
            public void onDataChannel(RTCDataChannel dataChannel) {
                logger.info("Data channel ricevuto: {}", dataChannel.getLabel());
            }

            @Override
            public void onIceGatheringChange(RTCIceGatheringState state) {
                logger.info("ICE gathering state: {}", state);
                // A COMPLETE state cancels any pending timer and sends the SDP at once.
                if (state == RTCIceGatheringState.COMPLETE) {
                    firePendingSdpCallback("ICE gathering completo");
                }
            }

            @Override
            public void onSignalingChange(RTCSignalingState state) {
                logger.debug("Signaling state: {}", state);
            }

            @Override
            public void onRenegotiationNeeded() {
                logger.debug("Renegotiation needed");
            }
        });
        
        logger.info("PeerConnection creata");
    }

    /**
     * Invia l'SDP con i candidates ICE già gathered al callback pendente.
     * Cancella il timer di timeout per evitare invii duplicati.
     * Synchronized perché può essere chiamato dal thread WebRTC e dal thread del Timer.
     */
    private synchronized void firePendingSdpCallback(String reason) {
        // This null check is what makes the method idempotent. The first caller among COMPLETE,
        // the short timer and the 5 s timer clears the callback, and the later callers return
        // here.
        if (pendingSdpCallback == null) return; // già chiamato dall'altro thread
        if (iceGatheringTimer != null) {
            iceGatheringTimer.cancel();
            iceGatheringTimer = null;
        }
        // peerConnection potrebbe essere già stato chiuso
        RTCPeerConnection pc = peerConnection;
        if (pc == null) {
            logger.warn("{} ma peerConnection è null", reason);
            pendingSdpCallback = null;
            return;
        }
        // The local description is read at fire time, not at setLocalDescription time, so the SDP
        // sent carries every candidate gathered so far. For example, a fire at 150 ms after the
        // first candidate includes the candidates found in that window.
        RTCSessionDescription localDesc = pc.getLocalDescription();
        if (localDesc != null) {
            logger.info("{}, invio SDP", reason);
            // The callback is cleared before accept is called, so a re-entrant or concurrent fire
            // inside the callback sees null and does nothing.
            Consumer<String> callback = pendingSdpCallback;
            pendingSdpCallback = null;
            callback.accept(localDesc.sdp);
        } else {
            logger.warn("{} ma localDescription è null", reason);
            pendingSdpCallback = null;
        }
    }

    /**
     * Reports a failure to the pending SDP callback with null, as the other SDP methods do.
     * Synchronized like firePendingSdpCallback, so the callback gets one answer only.
     */
    private synchronized void failPendingSdpCallback() {
        Consumer<String> callback = pendingSdpCallback;
        pendingSdpCallback = null;
        if (callback != null) callback.accept(null);
    }

    /**
     * Avvia un timer di sicurezza: se l'ICE gathering non è completo entro
     * ICE_GATHERING_TIMEOUT_MS (5s), invia comunque l'SDP con i candidates già gathered.
     * startIceGatheringShortTimer() lo sostituisce quando arriva il primo candidate.
     */
    private void startIceGatheringTimeout() {
        // Reset flag "primo candidate ricevuto" ogni volta che si avvia un nuovo gathering
        iceFirstCandidateReceived = false;
        if (iceGatheringTimer != null) {
            iceGatheringTimer.cancel();
        }
        // The timer thread is a daemon, so a pending timeout does not keep the JVM alive. A new
        // Timer is created each time because a cancelled Timer cannot schedule again.
        iceGatheringTimer = new Timer("ICE-Gathering-Timeout", true);
        iceGatheringTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                logger.warn("ICE gathering timeout dopo {}ms, invio SDP con candidates disponibili",
                        ICE_GATHERING_TIMEOUT_MS);
                firePendingSdpCallback("ICE gathering timeout");
            }
        }, ICE_GATHERING_TIMEOUT_MS);
    }

    /**
     * Resetta il timer di timeout per usare il delay breve (ICE_FIRST_CANDIDATE_DELAY_MS)
     * invece del timeout massimo. Chiamato quando arriva il primo candidate.
     */
    private void startIceGatheringShortTimer() {
        if (iceGatheringTimer != null) {
            iceGatheringTimer.cancel();
        }
        iceGatheringTimer = new Timer("ICE-Short-Timeout", true);
        iceGatheringTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                logger.info("ICE short timer scaduto dopo {}ms, invio SDP", ICE_FIRST_CANDIDATE_DELAY_MS);
                firePendingSdpCallback("ICE short timer (primo candidate + delay)");
            }
        }, ICE_FIRST_CANDIDATE_DELAY_MS);
    }
    
    /**
     * A new audio source and track are created on each call. The mute state is applied so that a
     * mute set before the call still holds.
     */
    private void addLocalTracks() {
        try {
            AudioOptions audioOptions = new AudioOptions();
            audioOptions.echoCancellation = true;
            audioOptions.noiseSuppression = true;
            audioOptions.autoGainControl = true;
            
            // Any failure here is logged only, and offer or answer creation continues without
            // local tracks.
            AudioTrackSource audioSource = peerConnectionFactory.createAudioSource(audioOptions);
            localAudioTrack = peerConnectionFactory.createAudioTrack("audio0", audioSource);
            localAudioTrack.setEnabled(!audioMuted);
            
            peerConnection.addTrack(localAudioTrack, List.of("stream0"));
            logger.info("Audio track aggiunta");
            
            if (videoEnabled) {
                addVideoTrack();
            }
            
        } catch (Throwable e) {
            logger.error("Errore aggiunta tracks locali", e);
        }
    }
    
    private void addVideoTrack() {
        // Se il video non è disponibile la chiamata prosegue solo audio.
        try {
            VideoDevice videoDevice = config.getVideoDevice();
            if (videoDevice == null) {
                // When no device is configured, the first enumerated camera is used. With no
                // cameras, the call goes ahead with audio only.
                List<VideoDevice> videoDevices = MediaDevices.getVideoCaptureDevices();
                if (videoDevices.isEmpty()) {
                    logger.warn("Nessuna videocamera trovata");
                    return;
                }
                videoDevice = videoDevices.get(0);
            }
            
            logger.info("Usando videocamera: {}", videoDevice.getName());
            
            videoDeviceSource = new VideoDeviceSource();
            videoDeviceSource.setVideoCaptureDevice(videoDevice);
            // The capture is requested at 640x480, 30 fps.
            videoDeviceSource.setVideoCaptureCapability(new VideoCaptureCapability(640, 480, 30));
            videoDeviceSource.start();
            
            localVideoTrack = peerConnectionFactory.createVideoTrack("video0", videoDeviceSource);
            // videoEnabled is true here whenever this is reached from addLocalTracks. It can also
            // be reached from setVideoEnabled(true) after videoEnabled has been set.
            localVideoTrack.setEnabled(videoEnabled);
            
            if (localVideoSink != null) {
                localVideoTrack.addSink(localVideoSink);
            }
            
            peerConnection.addTrack(localVideoTrack, List.of("stream0"));
            logger.info("Video track aggiunta");
            
        } catch (Throwable e) {
            logger.warn("Video non disponibile: {}", e.getMessage());
            // Rollback minimo del video: la chiamata resta valida solo audio.
            if (videoDeviceSource != null) {
                try {
                    videoDeviceSource.stop();
                } catch (Throwable ignored) {
                }
                videoDeviceSource = null;
            }
            localVideoTrack = null;
        }
    }
    
    public void setVideoEnabled(boolean enabled) {
        logger.info("setVideoEnabled({}) — localVideoTrack={} remoteVideoTrack={} remoteVideoSink={} videoDeviceSource={}",
                enabled,
                localVideoTrack != null ? "present" : "null",
                remoteVideoTrack != null ? "present" : "null",
                remoteVideoSink != null ? "present" : "null",
                videoDeviceSource != null ? "present" : "null");

        this.videoEnabled = enabled;

        if (enabled) {
            // Abilita / aggiunge video
            if (localVideoTrack != null) {
                logger.info("setVideoEnabled: abilitazione localVideoTrack");
                localVideoTrack.setEnabled(true);
                if (localVideoSink != null) {
                    // Removing the sink first avoids a double attachment, which could deliver each
                    // frame twice. The removal fails silently if the sink was not attached.
                    try { localVideoTrack.removeSink(localVideoSink); } catch (Throwable ignored) {}
                    try { localVideoTrack.addSink(localVideoSink); }
                    catch (Throwable t) { logger.warn("setVideoEnabled: re-attach localVideoSink fallito: {}", t.getMessage()); }
                }
            } else if (peerConnection != null) {
                // Video non era ancora presente: aggiungi la track
                logger.info("setVideoEnabled: localVideoTrack null, chiamo addVideoTrack()");
                // This adds a track to the live connection, but no offer is sent here. The peer
                // sees it only after a renegotiation such as createVideoOffer(true).
                addVideoTrack();
            }
            if (remoteVideoTrack != null && remoteVideoSink != null) {
                logger.info("setVideoEnabled: re-attach remoteVideoSink");
                try { remoteVideoTrack.removeSink(remoteVideoSink); }
                catch (Throwable t) { logger.warn("setVideoEnabled: removeSink pre-add fallito: {}", t.getMessage()); }
                try { remoteVideoTrack.addSink(remoteVideoSink); }
                catch (Throwable t) { logger.error("setVideoEnabled: addSink fallito: {}", t.getMessage(), t); }
            }
        } else {
            // Disabilita localVideoTrack (videoDeviceSource resta avviato)
            if (localVideoTrack != null) {
                logger.info("setVideoEnabled: disabilitazione localVideoTrack");
                try {
                    localVideoTrack.setEnabled(false);
                    logger.info("setVideoEnabled: localVideoTrack.setEnabled(false) OK");
                } catch (Throwable t) {
                    logger.error("setVideoEnabled: localVideoTrack.setEnabled(false) FAILED: {}", t.getMessage(), t);
                }
            } else {
                logger.info("setVideoEnabled: localVideoTrack è null, niente da disabilitare");
            }

            // Rimuovi remoteVideoSink dalla track remota
            if (remoteVideoTrack != null && remoteVideoSink != null) {
                logger.info("setVideoEnabled: rimozione remoteVideoSink per evitare freeze");
                try {
                    remoteVideoTrack.removeSink(remoteVideoSink);
                    logger.info("setVideoEnabled: removeSink OK");
                } catch (Throwable t) {
                    logger.error("setVideoEnabled: removeSink FAILED: {}", t.getMessage(), t);
                }
            } else {
                logger.info("setVideoEnabled: skip removeSink — remoteVideoTrack={} remoteVideoSink={}",
                        remoteVideoTrack != null ? "present" : "null",
                        remoteVideoSink != null ? "present" : "null");
            }
        }

        logger.info("setVideoEnabled({}) completato", enabled);
    }
    
    public void setAudioMuted(boolean muted) {
        // The flag is stored even with no track, so addLocalTracks applies it to the next audio
        // track.
        this.audioMuted = muted;
        if (localAudioTrack != null) {
            localAudioTrack.setEnabled(!muted);
        }
    }
    
    public void setLocalVideoSink(VideoTrackSink sink) {
        VideoTrackSink previous = this.localVideoSink;
        this.localVideoSink = sink;
        if (localVideoTrack != null) {
            // The previous sink is removed first; null only clears it.
            if (previous != null) localVideoTrack.removeSink(previous);
            if (sink != null) localVideoTrack.addSink(sink);
        }
    }
    
    public void setRemoteVideoSink(VideoTrackSink sink) {
        this.remoteVideoSink = sink;
        logger.info("RemoteVideoSink impostato: {}", sink != null ? sink.getClass().getSimpleName() : "null");
    }
    
    /**
     * The method returns -1 when there is no track or when reading the level fails.
     */
    public int getAudioSignalLevel() {
        AudioTrack track = localAudioTrack;
        if (track != null) {
            try {
                return track.getSignalLevel();
            } catch (Throwable e) {
                return -1;
            }
        }
        return -1;
    }
    
    public void setAudioInputDevice(AudioDevice device) {
        if (device != null && audioDeviceModule != null) {
            try {
                audioDeviceModule.setRecordingDevice(device);
                logger.info("Microfono cambiato a: {}", device.getName());
            } catch (Throwable e) {
                logger.error("Errore cambio microfono: {}", e.getMessage());
            }
        }
    }
    
    public void setAudioOutputDevice(AudioDevice device) {
        if (device != null && audioDeviceModule != null) {
            try {
                audioDeviceModule.setPlayoutDevice(device);
                logger.info("Altoparlante cambiato a: {}", device.getName());
            } catch (Throwable e) {
                logger.error("Errore cambio altoparlante: {}", e.getMessage());
            }
        }
    }
    
    private Thread cleanupThread;
    
    public void closeConnection() {
        // Scarta il callback SDP pendente e cancella eventuale timer di ICE gathering
        pendingSdpCallback = null;
        if (iceGatheringTimer != null) {
            iceGatheringTimer.cancel();
            iceGatheringTimer = null;
        }
        // Salva riferimenti locali prima di azzerare i campi
        VideoDeviceSource videoSrc = videoDeviceSource;
        RTCPeerConnection pc = peerConnection;
        AudioTrack audioTrack = localAudioTrack;
        VideoTrack videoTrack = localVideoTrack;
        
        // Azzera subito i riferimenti
        videoDeviceSource = null;
        localVideoTrack = null;
        localAudioTrack = null;
        peerConnection = null;
        
        // Cleanup nativo in thread separato
        if (videoSrc != null || pc != null) {
            cleanupThread = new Thread(() -> {
                // Breve attesa prima di fermare il video e chiudere la connessione
                try {
                    // The stop and close run after a 500 ms delay, off the calling thread. The
                    // video source is stopped before the peer connection is closed.
                    Thread.sleep(500);
                } catch (InterruptedException ignored) {}
                
                if (videoSrc != null) {
                    try {
                        videoSrc.stop();
                    } catch (Throwable e) {
                        logger.warn("Errore stop video: {}", e.getMessage());
                    }
                }
                if (pc != null) {
                    try {
                        // The senders let go of the local tracks, so these can be disposed below.
                        for (RTCRtpSender sender : pc.getSenders()) pc.removeTrack(sender);
                        pc.close();
                    } catch (Throwable e) {
                        logger.warn("Errore chiusura PeerConnection: {}", e.getMessage());
                    }
                }
                // The local tracks, and with them the native audio source, are released once the
                // closed connection no longer sends them.
                if (audioTrack != null) audioTrack.dispose();
                if (videoTrack != null) videoTrack.dispose();
            }, "WebRTC-Cleanup");
            cleanupThread.start();
        }
    }
    
    public PeerConnectionFactory getPeerConnectionFactory() {
        return peerConnectionFactory;
    }
    
    public void close() {
        closeConnection();
        
        // Aspetta che il cleanup thread finisca prima di dispose factory/audio
        if (cleanupThread != null) {
            try {
                // The wait for cleanup is capped at 3 s. If it has not finished, the factory and
                // audio module are disposed anyway.
                cleanupThread.join(3000);
            } catch (InterruptedException ignored) {}
            cleanupThread = null;
        }
        
        if (peerConnectionFactory != null) {
            try {
                // The factory is disposed before the audio device module it was built with.
                peerConnectionFactory.dispose();
            } catch (Throwable e) {
                logger.warn("Errore dispose PeerConnectionFactory: {}", e.getMessage());
            }
            peerConnectionFactory = null;
        }
        if (audioDeviceModule != null) {
            try {
                audioDeviceModule.dispose();
            } catch (Throwable e) {
                logger.warn("Errore dispose AudioDeviceModule: {}", e.getMessage());
            }
            audioDeviceModule = null;
        }
        
        logger.info("WebRTC chiuso");
    }
}
