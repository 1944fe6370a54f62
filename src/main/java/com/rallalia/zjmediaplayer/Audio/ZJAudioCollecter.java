/*
 * Captures microphone audio with AudioRecord on a worker thread and hands it to one listener,
 * either as raw 16-bit PCM chunks or encoded to AAC through a MediaCodec encoder. start builds the
 * encoder (in AAC mode) and the recorder, optionally attaches an AcousticEchoCanceler to the
 * recorder's session, begins recording and launches run. stop clears isRun, joins the thread, then
 * releases codec, recorder and canceler. config must come before start, since the recorder and
 * encoder are built from the stored format only when no recorder exists yet. The recorder's
 * session id is exposed so that playback can share it for echo cancellation.
 */
package com.rallalia.zjmediaplayer.Audio;

import android.Manifest;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.util.Log;

import com.rallalia.zjlog.ZJLog;
import com.rallalia.zjmediaplayer.utils.PermissionUtils;

import java.io.IOException;
import java.nio.ByteBuffer;

public class ZJAudioCollecter implements Runnable {

    private static final String TAG = "AudioCollecter";
    private Context mContext = null;
    private static ZJAudioCollecter instance;
    private String MIME_TYPE = "audio/mp4a-latm"; // aac
    private int mSamplerate = 44100;      // 采样率
    private int mBitrate    = 128000;     // 比特率
    /**
     * Holds an AudioFormat channel mask, not a count; config maps 1 to mono and anything else to
     * stereo.
     */
    private int mChannel    = AudioFormat.CHANNEL_IN_MONO;                   // 录音格式
    private int mFormat     = AudioFormat.ENCODING_PCM_16BIT;                // 录音编码
    private int mSamplesPerFrame = 1024;  // 帧长度
    /**
     * Chooses the mode for run and initAudioCodec; it starts true, startPCM and stop set it false,
     * and nothing here sets it back.
     */
    private boolean isAAC = true;
    private AudioRecord mAudioRecoder;
    private MediaCodec mAudioEncoder;
    private Thread thread;
    /**
     * Volatile because stop clears it from another thread to end the run loop.
     */
    private volatile boolean isRun = false;
    /**
     * Computed in initAudioCodec; it also sizes the PCM array in run.
     */
    private int mBufferSize = 0;
    private AcousticEchoCanceler mAcousticEchoCanceler = null;
    private boolean mAecEnable = false;

    /**
     * Made lazily with double-checked locking and a null context, so its start skips the
     * permission check until setContext is called.
     */
    public static ZJAudioCollecter shared() {
        if (instance == null) {
            synchronized (ZJAudioCollecter.class) {
                if (instance == null) {
                    instance = new ZJAudioCollecter(null);
                }
            }
        }
        return instance;
    }
    
    public ZJAudioCollecter(Context context) {
    	mContext = context;
    }
    
    public void setContext(Context ctx) {
        mContext = ctx;
    }
    
    private void initAudioCodec() {
        if (mAudioRecoder != null || mSamplerate < 0) return;

        int minBufferSize = AudioRecord.getMinBufferSize(mSamplerate,
                mChannel, mFormat);

        // Worked sizes: 1024 * 10 = 10240 bytes. In AAC mode a larger minimum is rounded up, for
        // example 14000 gives (13 + 1) * 1024 * 2 = 28672. In PCM mode the size is capped by the
        // minimum and by 320 bytes, which is 160 16-bit samples, or 10 ms at 16000 Hz mono.
        mBufferSize = mSamplesPerFrame * 10;

        if (isAAC) {
            if (mBufferSize < minBufferSize)
                mBufferSize = ((minBufferSize / mSamplesPerFrame) + 1)
                        * mSamplesPerFrame * 2;
        }else {
            if (mBufferSize > minBufferSize) mBufferSize = minBufferSize;
            if (mBufferSize > 320) mBufferSize = 320;
        }
        if (isAAC) {
            MediaFormat format = new MediaFormat();
            format.setString(MediaFormat.KEY_MIME, MIME_TYPE);
            format.setInteger(MediaFormat.KEY_AAC_PROFILE,
                    MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            format.setInteger(MediaFormat.KEY_SAMPLE_RATE, mSamplerate);
            // The encoder takes the capture's channel count.
            format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, mChannel == AudioFormat.CHANNEL_IN_MONO ? 1 : 2);
            format.setInteger(MediaFormat.KEY_BIT_RATE, mBitrate);
            format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16384);

            try {
                mAudioEncoder = MediaCodec.createEncoderByType(MIME_TYPE);
            } catch (IOException e) {
                e.printStackTrace();
            }

            mAudioEncoder.configure(format, null, null,
                    MediaCodec.CONFIGURE_FLAG_ENCODE);
            mAudioEncoder.start();
        }

        // The recorder must exist before the canceler, which is created on the recorder's session
        // id.
        mAudioRecoder = new AudioRecord(MediaRecorder.AudioSource.MIC, mSamplerate,
                mChannel, mFormat, mBufferSize);
        // A flag set earlier through setEnableAec takes effect here.
        if (mAecEnable){
        	initAec();
        	setEnableAec(mAecEnable);
        }
        // Recording starts here, before the worker thread exists.
        mAudioRecoder.startRecording();
    }

    private void relaseAudioCodec() {
        // stop calls this after joining the worker thread, so run is no longer using these
        // objects.
        if (mAudioRecoder != null) {
            mAudioRecoder.stop();
            mAudioRecoder.release();
            mAudioRecoder = null;
        }
        if (mAudioEncoder != null) {
            mAudioEncoder.stop();
            mAudioEncoder.release();
            mAudioEncoder = null;
        }
        if (mAcousticEchoCanceler != null) {
        	mAcousticEchoCanceler.release();
        	mAcousticEchoCanceler = null;
        }
    }
    
    public void config(int samplerate, int channels, int bitrate) {
    	mSamplerate = samplerate;
    	// Any count other than 1 becomes stereo; a bitrate of zero or less keeps the previous one.
    	if (channels == 1) mChannel = AudioFormat.CHANNEL_IN_MONO;
    	else mChannel = AudioFormat.CHANNEL_IN_STEREO;
        
        if (bitrate > 0) mBitrate = bitrate;
    }
    
    public void start() {
        // An existing thread or an unset format makes this a no-op, so a running capture is not
        // restarted.
        if (thread != null || mSamplerate <= 0 || mChannel <= 0) return;
        
        // The permission check runs only when a context is set; without one the recorder is
        // created regardless.
        if (mContext != null) {
            if (PermissionUtils.checkPermission(mContext, Manifest.permission.RECORD_AUDIO) == false) {
                ZJLog.e("Audio collecter no record permission");
                return;
            }
        }

        // isRun is set before the thread starts so that run does not exit at once.
        isRun = true;
        initAudioCodec();
        thread = new Thread(this);
        thread.start();
    }
    
    public void startPCM() {
        isAAC = false;
    	start();
    }
    
    public void stop() {
        isRun = false;
        isAAC = false;
        // join waits for run to see isRun false, so a PCM read already in progress finishes first.
        if (thread != null) {
            try {
                thread.join();
                thread = null;
            } catch (InterruptedException e) {
                Log.e(TAG, "Stop collecter error:" +
                        e.getLocalizedMessage());
            }
        }
        relaseAudioCodec();
    }

    public boolean isCollecting() {
    	return isRun;
    }
    
    public int getSessionId() {
        // Returns -1 before initAudioCodec has run and after a release.
        if (mAudioRecoder == null) return -1;
        return mAudioRecoder.getAudioSessionId();
    }

    /**
     * 添加ADTS头
     *
     * @param packet  添加头的packet
     * @param packetLen packet的大小
     */
    private void addADTStoPacket(byte[] packet,int packetLen) {
        int profile = 2; // AAC LC
        int freqIdx = 4 ;//mSamplerate = 44100
        int chanCfg = 1; // 单声道

        packet[0] = (byte)0xFF;
        packet[1] = (byte)0xF9;
        packet[2] = (byte)(((profile-1 << 6) + (freqIdx<<2) +(chanCfg>>2)));
        packet[3] = (byte)(((chanCfg&3)<<6)+ (packetLen>>11));
        packet[4] = (byte)((packetLen&0x7ff) >> 3);
        packet[5] = (byte)(((packetLen&7)<<5) + 0x1f);
        packet[6] = (byte)0xFC;
    }
    
    public void run() {

        ByteBuffer[] inputBuffers  = null;
        ByteBuffer inputBuffer = null;
        ByteBuffer[] outputBuffers = null;
        ByteBuffer outputBuffer = null;
        int TIMEOUT_USEC = 100;
        int bufferIndex = 0;
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        // One array is reused for every PCM read.
        byte[] pcm = new byte[mBufferSize];

        while (isRun && mAudioRecoder != null) {
            if (isAAC == false) {
                // The read count is not checked, and the whole array goes to the listener as the
                // same instance each time, so a listener that keeps the data must copy it.
                // Timestamps are in microseconds.
                mAudioRecoder.read(pcm, 0, mBufferSize);
                if (onAudioRecordListener != null) onAudioRecordListener.onVoiceRecord(pcm, System.nanoTime() / 1000);
            }else{
                inputBuffers  = mAudioEncoder.getInputBuffers();
                // A timeout of -1 waits indefinitely for a free input buffer.
                bufferIndex = mAudioEncoder.dequeueInputBuffer(-1);
                if (bufferIndex >= 0) {
                    inputBuffer = inputBuffers[bufferIndex];
                    inputBuffer.clear();
                    // One read is 2048 bytes: 1024 samples of 16-bit mono, 512 of stereo.
                    int l = mAudioRecoder.read(inputBuffer, mSamplesPerFrame * 2);
                    if (l == AudioRecord.ERROR_INVALID_OPERATION || l==AudioRecord.ERROR_BAD_VALUE) Log.e(TAG,"Audio read error!!!");
                    if (l < 0) l = 0; // 读取出错时送入空帧
                    mAudioEncoder.queueInputBuffer(bufferIndex, 0, l, System.nanoTime() / 1000, 0);
                } else {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                    }
                    continue;
                }
                outputBuffers = mAudioEncoder.getOutputBuffers();

                // Drains every ready output, waiting 100 µs per poll, and leaves when the encoder
                // reports nothing ready; other negative statuses are logged and polling continues.
                while (true) {
                    int encoderStatus = mAudioEncoder.dequeueOutputBuffer(bufferInfo, TIMEOUT_USEC);
                    if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                        break;
                    } else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                        outputBuffers = mAudioEncoder.getOutputBuffers();
                    } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        mAudioEncoder.getOutputFormat();
                    } else if (encoderStatus < 0) {
                        Log.e(TAG, "encoder.dequeueOutputBuffer: " + encoderStatus);
                    } else { // encoderStatus >= 0

                        outputBuffer = outputBuffers[encoderStatus];
                        if (outputBuffer == null) {
                            throw new RuntimeException("encoderOutputBuffer " + encoderStatus + " was null");
                        }

                        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                            // 忽略编码配置数据
                            bufferInfo.size = 0;
                        }

                        // Chunks that finish after stop are released without being delivered.
                        if (bufferInfo.size != 0 && isRun) {
                            // adjust the ByteBuffer values to match BufferInfo
                            outputBuffer.position(bufferInfo.offset);
                            outputBuffer.limit(bufferInfo.offset + bufferInfo.size);

                            if (onAudioRecordListener != null) {
                                // Each encoded chunk is copied into a new array, unlike on the PCM
                                // path, so the listener may keep it; its timestamp comes from the
                                // encoder.
                                byte[] chunkAudio = new byte[bufferInfo.size];
                                outputBuffer.get(chunkAudio);
                                onAudioRecordListener.onVoiceRecord(chunkAudio, bufferInfo.presentationTimeUs);
                            }
                        }

                        // Every dequeued output buffer is released back to the encoder, whether it
                        // was delivered or not.
                        mAudioEncoder.releaseOutputBuffer(encoderStatus, false);
                    }

                }
            }
        }
    }

    /**
     * One listener serves both modes and is called on the worker thread.
     */
    private OnAudioRecordListener onAudioRecordListener = null;
    public OnAudioRecordListener getOnAudioRecordListener() {
        return onAudioRecordListener;
    }
    public void setOnAudioRecordListener(OnAudioRecordListener listener) {
        onAudioRecordListener = listener;
    }

    public interface OnAudioRecordListener {
        void onVoiceRecord(byte[] data, long pts);
    }


	private void initAec() {
    	// Returns without a canceler when the device lacks one or the recorder does not exist yet;
    	// the flag stays stored.
    	if (!AcousticEchoCanceler.isAvailable()){
        	ZJLog.e("Not support auido AEC");
        	return;
        }
        if (getSessionId() < 0){
        	ZJLog.e("No init auido record");
        	return;
        }
        // 创建AEC实例
        mAcousticEchoCanceler = AcousticEchoCanceler.create(getSessionId());

        if (mAcousticEchoCanceler == null) {
            ZJLog.e("AcousticEchoCanceler create failed");
            return;
        }
    }
    
    // 开启或关闭AEC
	public boolean setEnableAec(boolean enable) {
    	// The flag is stored even when no canceler exists, so a later initAudioCodec applies it.
    	// Returns true only when setEnabled returns 0, the AudioEffect success code.
    	mAecEnable = enable;
    	if (mAcousticEchoCanceler == null) return false;
    	int ret = mAcousticEchoCanceler.setEnabled(enable);
        if (ret != 0) {
            ZJLog.e("AcousticEchoCanceler set enabled failed");
            return false;
        }
        if (enable) ZJLog.d("Audio player AEC on");
        else ZJLog.d("Audio player AEC off");
        return true;
    }
}
