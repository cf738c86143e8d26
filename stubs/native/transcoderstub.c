// Stand-in for the native transcoder engine: JNI library handing each native method of TranscoderSessionNative, arguments unchanged, to the Java engine
#include <jni.h>
#include <stdarg.h>

static jclass engineClass;
static jmethodID getInstance;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
	JNIEnv *env;
	if ((*vm)->GetEnv(vm, (void **)&env, JNI_VERSION_1_8) != JNI_OK)
		return JNI_ERR;
	jclass local = (*env)->FindClass(env, "com/lanteza/engine/TranscoderEngine");
	if (local == NULL)
		return JNI_ERR;
	engineClass = (*env)->NewGlobalRef(env, local);
	getInstance = (*env)->GetStaticMethodID(env, engineClass, "getInstance", "()Lcom/lanteza/engine/TranscoderEngine;");
	return getInstance == NULL ? JNI_ERR : JNI_VERSION_1_8;
}

/* Calls the engine's method of the same name; a Java exception stays pending for the caller. */
static jlong forward(JNIEnv *env, jmethodID *method, const char *name, const char *signature, ...)
{
	if (*method == NULL)
		*method = (*env)->GetMethodID(env, engineClass, name, signature);
	jobject engine = (*env)->CallStaticObjectMethod(env, engineClass, getInstance);
	if (*method == NULL || engine == NULL)
		return -1;
	va_list args;
	va_start(args, signature);
	jlong result = (*env)->CallLongMethodV(env, engine, *method, args);
	va_end(args);
	(*env)->DeleteLocalRef(env, engine);
	return result;
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_setNativeLibPath(JNIEnv *env, jobject self, jlong a0, jobject a1)
{
	static jmethodID method;
	return forward(env, &method, "setNativeLibPath", "(JLjava/lang/String;)J", a0, a1);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_getHardwareInfoJSON(JNIEnv *env, jobject self, jobject a0)
{
	static jmethodID method;
	return forward(env, &method, "getHardwareInfoJSON", "(Lcom/lanteza/wms/transcoder/model/TranscoderStringByReference;)J", a0);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_nativeInitialize(JNIEnv *env, jobject self)
{
	static jmethodID method;
	return forward(env, &method, "nativeInitialize", "()J");
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_nativeShutdown(JNIEnv *env, jobject self)
{
	static jmethodID method;
	return forward(env, &method, "nativeShutdown", "()J");
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_captureManagerInit(JNIEnv *env, jobject self)
{
	static jmethodID method;
	return forward(env, &method, "captureManagerInit", "()J");
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_captureManagerSetPath(JNIEnv *env, jobject self, jlong a0, jobject a1)
{
	static jmethodID method;
	return forward(env, &method, "captureManagerSetPath", "(JLjava/lang/String;)J", a0, a1);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_captureManagerInspectHardware(JNIEnv *env, jobject self)
{
	static jmethodID method;
	return forward(env, &method, "captureManagerInspectHardware", "()J");
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_captureManagerGetHardwareInfoJSON(JNIEnv *env, jobject self, jobject a0)
{
	static jmethodID method;
	return forward(env, &method, "captureManagerGetHardwareInfoJSON", "(Lcom/lanteza/wms/transcoder/model/TranscoderStringByReference;)J", a0);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_captureManagerGetDeviceIds(JNIEnv *env, jobject self, jobject a0)
{
	static jmethodID method;
	return forward(env, &method, "captureManagerGetDeviceIds", "(Lcom/lanteza/wms/transcoder/model/TranscoderNativeArrayLong;)J", a0);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_captureManagerShutdown(JNIEnv *env, jobject self)
{
	static jmethodID method;
	return forward(env, &method, "captureManagerShutdown", "()J");
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_captureDeviceGetInfo(JNIEnv *env, jobject self, jlong a0, jlong a1, jobject a2)
{
	static jmethodID method;
	return forward(env, &method, "captureDeviceGetInfo", "(JJLcom/lanteza/wms/transcoder/capture/TranscoderCaptureDeviceInfo;)J", a0, a1, a2);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_captureDeviceGetSessionInfo(JNIEnv *env, jobject self, jlong a0, jobject a1)
{
	static jmethodID method;
	return forward(env, &method, "captureDeviceGetSessionInfo", "(JLcom/lanteza/wms/transcoder/capture/TranscoderCaptureSessionInfo;)J", a0, a1);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_captureDeviceSetActiveState(JNIEnv *env, jobject self, jlong a0, jobject a1)
{
	static jmethodID method;
	return forward(env, &method, "captureDeviceSetActiveState", "(JLcom/lanteza/wms/transcoder/capture/TranscoderCaptureDeviceStateInfo;)J", a0, a1);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_captureDeviceResetTimecodeSyncToWallClock(JNIEnv *env, jobject self, jlong a0)
{
	static jmethodID method;
	return forward(env, &method, "captureDeviceResetTimecodeSyncToWallClock", "(J)J", a0);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_captureDeviceStartSessionParameterValues(JNIEnv *env, jobject self, jlong a0, jobject a1)
{
	static jmethodID method;
	return forward(env, &method, "captureDeviceStartSessionParameterValues", "(JLcom/lanteza/wms/transcoder/model/TranscoderLongByReference;)J", a0, a1);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_captureDeviceEndSessionParameterValues(JNIEnv *env, jobject self, jlong a0, jlong a1)
{
	static jmethodID method;
	return forward(env, &method, "captureDeviceEndSessionParameterValues", "(JJ)J", a0, a1);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_captureDeviceSetParameterValues(JNIEnv *env, jobject self, jlong a0, jlong a1, jobject a2)
{
	static jmethodID method;
	return forward(env, &method, "captureDeviceSetParameterValues", "(JJ[Lcom/lanteza/wms/transcoder/model/TranscoderNativeParameterValue;)J", a0, a1, a2);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_captureDeviceGetParameterValues(JNIEnv *env, jobject self, jlong a0, jlong a1, jobject a2)
{
	static jmethodID method;
	return forward(env, &method, "captureDeviceGetParameterValues", "(JJ[Lcom/lanteza/wms/transcoder/model/TranscoderNativeParameterValue;)J", a0, a1, a2);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_captureDeviceSaveParameterValues(JNIEnv *env, jobject self, jlong a0, jlong a1)
{
	static jmethodID method;
	return forward(env, &method, "captureDeviceSaveParameterValues", "(JJ)J", a0, a1);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_captureDeviceSetVideoCaptureParams(JNIEnv *env, jobject self, jlong a0, jobject a1)
{
	static jmethodID method;
	return forward(env, &method, "captureDeviceSetVideoCaptureParams", "(JLcom/lanteza/wms/transcoder/capture/TranscoderCaptureDeviceCaptureParamsVideo;)J", a0, a1);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_captureDeviceGetVideoFrame(JNIEnv *env, jobject self, jlong a0, jobject a1)
{
	static jmethodID method;
	return forward(env, &method, "captureDeviceGetVideoFrame", "(JLcom/lanteza/wms/transcoder/model/TranscoderNativeVideoFrame;)J", a0, a1);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_captureDeviceSetVideoCaptureInput(JNIEnv *env, jobject self, jlong a0, jobject a1)
{
	static jmethodID method;
	return forward(env, &method, "captureDeviceSetVideoCaptureInput", "(JLcom/lanteza/wms/transcoder/capture/TranscoderCaptureDeviceCaptureInputVideo;)J", a0, a1);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_captureDeviceGetVideoCaptureInput(JNIEnv *env, jobject self, jlong a0, jobject a1)
{
	static jmethodID method;
	return forward(env, &method, "captureDeviceGetVideoCaptureInput", "(JLcom/lanteza/wms/transcoder/capture/TranscoderCaptureDeviceCaptureInputVideo;)J", a0, a1);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_captureDeviceSetVideoCaptureTarget(JNIEnv *env, jobject self, jlong a0, jobject a1)
{
	static jmethodID method;
	return forward(env, &method, "captureDeviceSetVideoCaptureTarget", "(JLcom/lanteza/wms/transcoder/capture/TranscoderCaptureTargetVideo;)J", a0, a1);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_captureDeviceSetAudioCaptureParams(JNIEnv *env, jobject self, jlong a0, jobject a1)
{
	static jmethodID method;
	return forward(env, &method, "captureDeviceSetAudioCaptureParams", "(JLcom/lanteza/wms/transcoder/capture/TranscoderCaptureDeviceCaptureParamsAudio;)J", a0, a1);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_captureDeviceSetAudioLevelParams(JNIEnv *env, jobject self, jlong a0, jobject a1)
{
	static jmethodID method;
	return forward(env, &method, "captureDeviceSetAudioLevelParams", "(JLcom/lanteza/wms/transcoder/capture/TranscoderCaptureDeviceAudioLevelParams;)J", a0, a1);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_captureDeviceGetAudioLevelData(JNIEnv *env, jobject self, jlong a0, jobject a1)
{
	static jmethodID method;
	return forward(env, &method, "captureDeviceGetAudioLevelData", "(JLcom/lanteza/wms/transcoder/capture/TranscoderCaptureDeviceAudioLevelData;)J", a0, a1);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_captureDeviceGetAudioLevelDataLast(JNIEnv *env, jobject self, jlong a0, jobject a1)
{
	static jmethodID method;
	return forward(env, &method, "captureDeviceGetAudioLevelDataLast", "(JLcom/lanteza/wms/transcoder/capture/TranscoderCaptureDeviceAudioLevelDataSingle;)J", a0, a1);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_captureDeviceSetAudioVolume(JNIEnv *env, jobject self, jlong a0, jobject a1)
{
	static jmethodID method;
	return forward(env, &method, "captureDeviceSetAudioVolume", "(JLcom/lanteza/wms/transcoder/capture/TranscoderCaptureDeviceAudioVolume;)J", a0, a1);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_createInstance(JNIEnv *env, jobject self)
{
	static jmethodID method;
	return forward(env, &method, "createInstance", "()J");
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_destroyInstance(JNIEnv *env, jobject self, jlong a0)
{
	static jmethodID method;
	return forward(env, &method, "destroyInstance", "(J)J", a0);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_getLicenseChallenge(JNIEnv *env, jobject self, jlong a0, jobject a1)
{
	static jmethodID method;
	return forward(env, &method, "getLicenseChallenge", "(JLcom/lanteza/wms/transcoder/model/TranscoderLongByReference;)J", a0, a1);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_setLicenseResponse(JNIEnv *env, jobject self, jlong a0, jlong a1)
{
	static jmethodID method;
	return forward(env, &method, "setLicenseResponse", "(JJ)J", a0, a1);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_initInstance(JNIEnv *env, jobject self, jlong a0)
{
	static jmethodID method;
	return forward(env, &method, "initInstance", "(J)J", a0);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_vodTranscoderTranscodeFrames(JNIEnv *env, jobject self, jlong a0, jobject a1, jobject a2, jobject a3)
{
	static jmethodID method;
	return forward(env, &method, "vodTranscoderTranscodeFrames", "(JLcom/lanteza/wms/transcoder/model/TranscoderNativeVODTranscoderSettings;[Lcom/lanteza/wms/transcoder/model/TranscoderPacket;Ljava/util/List;)J", a0, a1, a2, a3);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_vodTranscoderGetCodecConfig(JNIEnv *env, jobject self, jlong a0, jobject a1, jobject a2)
{
	static jmethodID method;
	return forward(env, &method, "vodTranscoderGetCodecConfig", "(JLcom/lanteza/wms/transcoder/model/TranscoderNativeVODTranscoderSettings;Lcom/lanteza/wms/transcoder/model/TranscoderPacket;)J", a0, a1, a2);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_thumbnailerGetVideoFrame(JNIEnv *env, jobject self, jlong a0, jobject a1, jobject a2)
{
	static jmethodID method;
	return forward(env, &method, "thumbnailerGetVideoFrame", "(JLcom/lanteza/wms/transcoder/thumbnailer/ThumbnailerRequest;Lcom/lanteza/wms/transcoder/thumbnailer/ThumbnailerResponse;)J", a0, a1, a2);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_vodEncoderRun(JNIEnv *env, jobject self, jlong a0)
{
	static jmethodID method;
	return forward(env, &method, "vodEncoderRun", "(J)J", a0);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_videoPipelineCreate(JNIEnv *env, jobject self, jlong a0, jlong a1)
{
	static jmethodID method;
	return forward(env, &method, "videoPipelineCreate", "(JJ)J", a0, a1);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_videoPipelineSetGPUID(JNIEnv *env, jobject self, jlong a0, jlong a1)
{
	static jmethodID method;
	return forward(env, &method, "videoPipelineSetGPUID", "(JJ)J", a0, a1);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_videoPipelineSetParameterValues(JNIEnv *env, jobject self, jlong a0, jobject a1)
{
	static jmethodID method;
	return forward(env, &method, "videoPipelineSetParameterValues", "(J[Lcom/lanteza/wms/transcoder/model/TranscoderNativeParameterValue;)J", a0, a1);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_videoPipelineGetParameterValues(JNIEnv *env, jobject self, jlong a0, jobject a1)
{
	static jmethodID method;
	return forward(env, &method, "videoPipelineGetParameterValues", "(J[Lcom/lanteza/wms/transcoder/model/TranscoderNativeParameterValue;)J", a0, a1);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_videoPipelineApplyParameters(JNIEnv *env, jobject self, jlong a0)
{
	static jmethodID method;
	return forward(env, &method, "videoPipelineApplyParameters", "(J)J", a0);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_videoPipelineInitialize(JNIEnv *env, jobject self, jlong a0)
{
	static jmethodID method;
	return forward(env, &method, "videoPipelineInitialize", "(J)J", a0);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_videoScalerCreate(JNIEnv *env, jobject self, jlong a0)
{
	static jmethodID method;
	return forward(env, &method, "videoScalerCreate", "(J)J", a0);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_videoScalerSetImplementation(JNIEnv *env, jobject self, jlong a0, jlong a1, jlong a2)
{
	static jmethodID method;
	return forward(env, &method, "videoScalerSetImplementation", "(JJJ)J", a0, a1, a2);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_videoScalerInitialize(JNIEnv *env, jobject self, jlong a0)
{
	static jmethodID method;
	return forward(env, &method, "videoScalerInitialize", "(J)J", a0);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_videoDecoderCreate(JNIEnv *env, jobject self, jlong a0, jlong a1, jlong a2, jlong a3, jlong a4, jlong a5)
{
	static jmethodID method;
	return forward(env, &method, "videoDecoderCreate", "(JJJJJJ)J", a0, a1, a2, a3, a4, a5);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_videoDecoderBuffersCreate(JNIEnv *env, jobject self, jlong a0, jlong a1)
{
	static jmethodID method;
	return forward(env, &method, "videoDecoderBuffersCreate", "(JJ)J", a0, a1);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_videoDecoderBufferGetVideoFrame(JNIEnv *env, jobject self, jlong a0, jlong a1, jobject a2)
{
	static jmethodID method;
	return forward(env, &method, "videoDecoderBufferGetVideoFrame", "(JJLcom/lanteza/wms/transcoder/model/TranscoderNativeVideoFrame;)J", a0, a1, a2);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_videoDecoderBufferSetOverlayVideoFrame(JNIEnv *env, jobject self, jlong a0, jlong a1, jobject a2)
{
	static jmethodID method;
	return forward(env, &method, "videoDecoderBufferSetOverlayVideoFrame", "(JJLcom/lanteza/wms/transcoder/model/TranscoderNativeVideoFrame;)J", a0, a1, a2);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_videoDecoderSetGPUID(JNIEnv *env, jobject self, jlong a0, jlong a1)
{
	static jmethodID method;
	return forward(env, &method, "videoDecoderSetGPUID", "(JJ)J", a0, a1);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_videoDecoderApplyParameters(JNIEnv *env, jobject self, jlong a0)
{
	static jmethodID method;
	return forward(env, &method, "videoDecoderApplyParameters", "(J)J", a0);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_videoDecoderSetParameterValues(JNIEnv *env, jobject self, jlong a0, jobject a1)
{
	static jmethodID method;
	return forward(env, &method, "videoDecoderSetParameterValues", "(J[Lcom/lanteza/wms/transcoder/model/TranscoderNativeParameterValue;)J", a0, a1);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_videoDecoderGetParameterValues(JNIEnv *env, jobject self, jlong a0, jobject a1)
{
	static jmethodID method;
	return forward(env, &method, "videoDecoderGetParameterValues", "(J[Lcom/lanteza/wms/transcoder/model/TranscoderNativeParameterValue;)J", a0, a1);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_videoDecoderInitialize(JNIEnv *env, jobject self, jlong a0)
{
	static jmethodID method;
	return forward(env, &method, "videoDecoderInitialize", "(J)J", a0);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_videoDecoderDecodeCodecConfig(JNIEnv *env, jobject self, jlong a0, jbyteArray a1, jlong a2, jlong a3)
{
	static jmethodID method;
	return forward(env, &method, "videoDecoderDecodeCodecConfig", "(J[BJJ)J", a0, a1, a2, a3);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_videoDecoderAddFrame(JNIEnv *env, jobject self, jlong a0, jbyteArray a1, jlong a2, jlong a3, jlong a4, jlong a5)
{
	static jmethodID method;
	return forward(env, &method, "videoDecoderAddFrame", "(J[BJJJJ)J", a0, a1, a2, a3, a4, a5);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_videoDecoderDecode(JNIEnv *env, jobject self, jlong a0, jlong a1, jobject a2, jobject a3)
{
	static jmethodID method;
	return forward(env, &method, "videoDecoderDecode", "(JJLcom/lanteza/wms/transcoder/model/TranscoderLongByReference;Lcom/lanteza/wms/transcoder/model/TranscoderLongByReference;)J", a0, a1, a2, a3);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_videoDecoderGetFrame(JNIEnv *env, jobject self, jlong a0, jlong a1, jobject a2)
{
	static jmethodID method;
	return forward(env, &method, "videoDecoderGetFrame", "(JJLcom/lanteza/wms/transcoder/model/TranscoderLongByReference;)J", a0, a1, a2);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_videoDecoderTransferFrame(JNIEnv *env, jobject self, jlong a0, jlong a1, jlong a2)
{
	static jmethodID method;
	return forward(env, &method, "videoDecoderTransferFrame", "(JJJ)J", a0, a1, a2);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_videoDecoderTransferFrameStart(JNIEnv *env, jobject self, jlong a0, jlong a1, jlong a2)
{
	static jmethodID method;
	return forward(env, &method, "videoDecoderTransferFrameStart", "(JJJ)J", a0, a1, a2);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_videoDecoderTransferFrameSingle(JNIEnv *env, jobject self, jlong a0, jlong a1, jlong a2, jlong a3)
{
	static jmethodID method;
	return forward(env, &method, "videoDecoderTransferFrameSingle", "(JJJJ)J", a0, a1, a2, a3);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_videoDecoderTransferFrameDone(JNIEnv *env, jobject self, jlong a0, jlong a1, jlong a2)
{
	static jmethodID method;
	return forward(env, &method, "videoDecoderTransferFrameDone", "(JJJ)J", a0, a1, a2);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_videoDecoderSetFrameSizeLimits(JNIEnv *env, jobject self, jlong a0, jlong a1, jlong a2, jlong a3, jlong a4)
{
	static jmethodID method;
	return forward(env, &method, "videoDecoderSetFrameSizeLimits", "(JJJJJ)J", a0, a1, a2, a3, a4);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_videoDecoderSetCaptureDevice(JNIEnv *env, jobject self, jlong a0, jlong a1)
{
	static jmethodID method;
	return forward(env, &method, "videoDecoderSetCaptureDevice", "(JJ)J", a0, a1);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_videoDecoderGetCaptureInfo(JNIEnv *env, jobject self, jlong a0, jobject a1)
{
	static jmethodID method;
	return forward(env, &method, "videoDecoderGetCaptureInfo", "(JLcom/lanteza/wms/transcoder/capture/TranscoderVideoDecoderCaptureInfo;)J", a0, a1);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_videoEncoderBufferSetsCreate(JNIEnv *env, jobject self, jlong a0, jlong a1)
{
	static jmethodID method;
	return forward(env, &method, "videoEncoderBufferSetsCreate", "(JJ)J", a0, a1);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_videoEncoderBufferAdd(JNIEnv *env, jobject self, jlong a0, jlong a1, jlong a2, jlong a3, jlong a4, jlong a5, jobject a6)
{
	static jmethodID method;
	return forward(env, &method, "videoEncoderBufferAdd", "(JJJJJJLcom/lanteza/wms/transcoder/model/TranscoderLongByReference;)J", a0, a1, a2, a3, a4, a5, a6);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_videoEncoderBufferGetVideoFrame(JNIEnv *env, jobject self, jlong a0, jlong a1, jlong a2, jobject a3)
{
	static jmethodID method;
	return forward(env, &method, "videoEncoderBufferGetVideoFrame", "(JJJLcom/lanteza/wms/transcoder/model/TranscoderNativeVideoFrame;)J", a0, a1, a2, a3);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_videoEncoderBufferSetOverlayVideoFrame(JNIEnv *env, jobject self, jlong a0, jlong a1, jlong a2, jobject a3)
{
	static jmethodID method;
	return forward(env, &method, "videoEncoderBufferSetOverlayVideoFrame", "(JJJLcom/lanteza/wms/transcoder/model/TranscoderNativeVideoFrame;)J", a0, a1, a2, a3);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_videoEncoderBufferSetCrop(JNIEnv *env, jobject self, jlong a0, jlong a1, jlongArray a2)
{
	static jmethodID method;
	return forward(env, &method, "videoEncoderBufferSetCrop", "(JJ[J)J", a0, a1, a2);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_videoEncoderBufferSetSourceRect(JNIEnv *env, jobject self, jlong a0, jlong a1, jlongArray a2)
{
	static jmethodID method;
	return forward(env, &method, "videoEncoderBufferSetSourceRect", "(JJ[J)J", a0, a1, a2);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_videoEncoderBufferSetPadding(JNIEnv *env, jobject self, jlong a0, jlong a1, jlongArray a2)
{
	static jmethodID method;
	return forward(env, &method, "videoEncoderBufferSetPadding", "(JJ[J)J", a0, a1, a2);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_videoEncoderBufferSetDestinationRect(JNIEnv *env, jobject self, jlong a0, jlong a1, jlongArray a2)
{
	static jmethodID method;
	return forward(env, &method, "videoEncoderBufferSetDestinationRect", "(JJ[J)J", a0, a1, a2);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_videoEncoderAdd(JNIEnv *env, jobject self, jlong a0, jlong a1, jlong a2, jlong a3, jobject a4)
{
	static jmethodID method;
	return forward(env, &method, "videoEncoderAdd", "(JJJJLcom/lanteza/wms/transcoder/model/TranscoderLongByReference;)J", a0, a1, a2, a3, a4);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_videoEncoderSetDefaults(JNIEnv *env, jobject self, jlong a0, jlong a1, jlong a2, jlong a3)
{
	static jmethodID method;
	return forward(env, &method, "videoEncoderSetDefaults", "(JJJJ)J", a0, a1, a2, a3);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_videoEncoderSetBitrate(JNIEnv *env, jobject self, jlong a0, jlong a1, jlong a2)
{
	static jmethodID method;
	return forward(env, &method, "videoEncoderSetBitrate", "(JJJ)J", a0, a1, a2);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_videoEncoderUpdateBitrate(JNIEnv *env, jobject self, jlong a0, jlong a1, jlong a2)
{
	static jmethodID method;
	return forward(env, &method, "videoEncoderUpdateBitrate", "(JJJ)J", a0, a1, a2);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_videoEncoderSetFrameSize(JNIEnv *env, jobject self, jlong a0, jlong a1, jlong a2, jlong a3)
{
	static jmethodID method;
	return forward(env, &method, "videoEncoderSetFrameSize", "(JJJJ)J", a0, a1, a2, a3);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_videoEncoderSetFrameIndex(JNIEnv *env, jobject self, jlong a0, jlong a1, jlong a2)
{
	static jmethodID method;
	return forward(env, &method, "videoEncoderSetFrameIndex", "(JJJ)J", a0, a1, a2);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_videoEncoderSetKeyFrameFollow(JNIEnv *env, jobject self, jlong a0, jlong a1, jlong a2)
{
	static jmethodID method;
	return forward(env, &method, "videoEncoderSetKeyFrameFollow", "(JJJ)J", a0, a1, a2);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_videoEncoderSetFrameRate(JNIEnv *env, jobject self, jlong a0, jlong a1, jdouble a2)
{
	static jmethodID method;
	return forward(env, &method, "videoEncoderSetFrameRate", "(JJD)J", a0, a1, a2);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_videoEncoderSetGPUID(JNIEnv *env, jobject self, jlong a0, jlong a1, jlong a2)
{
	static jmethodID method;
	return forward(env, &method, "videoEncoderSetGPUID", "(JJJ)J", a0, a1, a2);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_videoEncoderApplyParameters(JNIEnv *env, jobject self, jlong a0, jlong a1)
{
	static jmethodID method;
	return forward(env, &method, "videoEncoderApplyParameters", "(JJ)J", a0, a1);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_videoEncoderGetParameterValues(JNIEnv *env, jobject self, jlong a0, jlong a1, jobject a2)
{
	static jmethodID method;
	return forward(env, &method, "videoEncoderGetParameterValues", "(JJ[Lcom/lanteza/wms/transcoder/model/TranscoderNativeParameterValue;)J", a0, a1, a2);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_videoEncoderSetParameterValues(JNIEnv *env, jobject self, jlong a0, jlong a1, jobject a2)
{
	static jmethodID method;
	return forward(env, &method, "videoEncoderSetParameterValues", "(JJ[Lcom/lanteza/wms/transcoder/model/TranscoderNativeParameterValue;)J", a0, a1, a2);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_videoEncoderInitialize(JNIEnv *env, jobject self, jlong a0, jlong a1)
{
	static jmethodID method;
	return forward(env, &method, "videoEncoderInitialize", "(JJ)J", a0, a1);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_videoEncoderPreprocessFrame(JNIEnv *env, jobject self, jlong a0, jlong a1, jlong a2, jlong a3)
{
	static jmethodID method;
	return forward(env, &method, "videoEncoderPreprocessFrame", "(JJJJ)J", a0, a1, a2, a3);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_videoEncoderAddFrame(JNIEnv *env, jobject self, jlong a0, jlong a1, jlong a2, jlong a3, jlong a4)
{
	static jmethodID method;
	return forward(env, &method, "videoEncoderAddFrame", "(JJJJJ)J", a0, a1, a2, a3, a4);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_videoEncoderGetEncodedFrames(JNIEnv *env, jobject self, jlong a0, jlong a1, jobject a2)
{
	static jmethodID method;
	return forward(env, &method, "videoEncoderGetEncodedFrames", "(JJLjava/util/List;)J", a0, a1, a2);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_audioDecoderCreate(JNIEnv *env, jobject self, jlong a0, jlong a1, jlong a2, jlong a3)
{
	static jmethodID method;
	return forward(env, &method, "audioDecoderCreate", "(JJJJ)J", a0, a1, a2, a3);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_audioDecoderApplyParameters(JNIEnv *env, jobject self, jlong a0)
{
	static jmethodID method;
	return forward(env, &method, "audioDecoderApplyParameters", "(J)J", a0);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_audioDecoderSetParameterValues(JNIEnv *env, jobject self, jlong a0, jobject a1)
{
	static jmethodID method;
	return forward(env, &method, "audioDecoderSetParameterValues", "(J[Lcom/lanteza/wms/transcoder/model/TranscoderNativeParameterValue;)J", a0, a1);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_audioDecoderGetParameterValues(JNIEnv *env, jobject self, jlong a0, jobject a1)
{
	static jmethodID method;
	return forward(env, &method, "audioDecoderGetParameterValues", "(J[Lcom/lanteza/wms/transcoder/model/TranscoderNativeParameterValue;)J", a0, a1);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_audioDecoderInitialize(JNIEnv *env, jobject self, jlong a0)
{
	static jmethodID method;
	return forward(env, &method, "audioDecoderInitialize", "(J)J", a0);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_audioDecoderDecodeCodecConfig(JNIEnv *env, jobject self, jlong a0, jbyteArray a1, jlong a2, jlong a3)
{
	static jmethodID method;
	return forward(env, &method, "audioDecoderDecodeCodecConfig", "(J[BJJ)J", a0, a1, a2, a3);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_audioDecoderIsFirstFrameDecoded(JNIEnv *env, jobject self, jlong a0)
{
	static jmethodID method;
	return forward(env, &method, "audioDecoderIsFirstFrameDecoded", "(J)J", a0);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_audioDecoderDecodeFirstFrame(JNIEnv *env, jobject self, jlong a0, jbyteArray a1, jlong a2, jlong a3)
{
	static jmethodID method;
	return forward(env, &method, "audioDecoderDecodeFirstFrame", "(J[BJJ)J", a0, a1, a2, a3);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_audioDecoderDecodeFrame(JNIEnv *env, jobject self, jlong a0, jbyteArray a1, jlong a2, jlong a3, jlong a4, jlong a5)
{
	static jmethodID method;
	return forward(env, &method, "audioDecoderDecodeFrame", "(J[BJJJJ)J", a0, a1, a2, a3, a4, a5);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_audioDecoderGetAudioFrame(JNIEnv *env, jobject self, jlong a0, jlong a1, jobject a2)
{
	static jmethodID method;
	return forward(env, &method, "audioDecoderGetAudioFrame", "(JJLcom/lanteza/wms/transcoder/model/TranscoderNativeAudioFrame;)J", a0, a1, a2);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_audioDecoderUpdateAudioFrame(JNIEnv *env, jobject self, jlong a0, jlong a1, jobject a2)
{
	static jmethodID method;
	return forward(env, &method, "audioDecoderUpdateAudioFrame", "(JJLcom/lanteza/wms/transcoder/model/TranscoderNativeAudioFrame;)J", a0, a1, a2);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_audioDecoderCaptureFrame(JNIEnv *env, jobject self, jlong a0, jlong a1, jobject a2, jobject a3)
{
	static jmethodID method;
	return forward(env, &method, "audioDecoderCaptureFrame", "(JJLcom/lanteza/wms/transcoder/model/TranscoderLongByReference;Lcom/lanteza/wms/transcoder/model/TranscoderLongByReference;)J", a0, a1, a2, a3);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_audioDecoderResetDecodedFrameState(JNIEnv *env, jobject self, jlong a0)
{
	static jmethodID method;
	return forward(env, &method, "audioDecoderResetDecodedFrameState", "(J)J", a0);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_audioDecoderGetSampleRate(JNIEnv *env, jobject self, jlong a0, jobject a1)
{
	static jmethodID method;
	return forward(env, &method, "audioDecoderGetSampleRate", "(JLcom/lanteza/wms/transcoder/model/TranscoderLongByReference;)J", a0, a1);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_audioDecoderGetChannels(JNIEnv *env, jobject self, jlong a0, jobject a1)
{
	static jmethodID method;
	return forward(env, &method, "audioDecoderGetChannels", "(JLcom/lanteza/wms/transcoder/model/TranscoderLongByReference;)J", a0, a1);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_audioDecoderSetCaptureDevice(JNIEnv *env, jobject self, jlong a0, jlong a1)
{
	static jmethodID method;
	return forward(env, &method, "audioDecoderSetCaptureDevice", "(JJ)J", a0, a1);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_audioDecoderAddAudioResampler(JNIEnv *env, jobject self, jlong a0, jobject a1)
{
	static jmethodID method;
	return forward(env, &method, "audioDecoderAddAudioResampler", "(JLcom/lanteza/wms/transcoder/model/TranscoderNativeAudioResamplerParameters;)J", a0, a1);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_audioDecoderBuffersCreate(JNIEnv *env, jobject self, jlong a0, jlong a1)
{
	static jmethodID method;
	return forward(env, &method, "audioDecoderBuffersCreate", "(JJ)J", a0, a1);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_audioDecoderBuffersAllocate(JNIEnv *env, jobject self, jlong a0, jlong a1, jlong a2, jlong a3)
{
	static jmethodID method;
	return forward(env, &method, "audioDecoderBuffersAllocate", "(JJJJ)J", a0, a1, a2, a3);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_audioEncoderAdd(JNIEnv *env, jobject self, jlong a0, jlong a1, jlong a2, jobject a3)
{
	static jmethodID method;
	return forward(env, &method, "audioEncoderAdd", "(JJJLcom/lanteza/wms/transcoder/model/TranscoderLongByReference;)J", a0, a1, a2, a3);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_audioEncoderSetSampleRate(JNIEnv *env, jobject self, jlong a0, jlong a1, jlong a2)
{
	static jmethodID method;
	return forward(env, &method, "audioEncoderSetSampleRate", "(JJJ)J", a0, a1, a2);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_audioEncoderSetChannels(JNIEnv *env, jobject self, jlong a0, jlong a1, jlong a2)
{
	static jmethodID method;
	return forward(env, &method, "audioEncoderSetChannels", "(JJJ)J", a0, a1, a2);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_audioEncoderSetQuality(JNIEnv *env, jobject self, jlong a0, jlong a1, jdouble a2)
{
	static jmethodID method;
	return forward(env, &method, "audioEncoderSetQuality", "(JJD)J", a0, a1, a2);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_audioEncoderSetBitrate(JNIEnv *env, jobject self, jlong a0, jlong a1, jlong a2)
{
	static jmethodID method;
	return forward(env, &method, "audioEncoderSetBitrate", "(JJJ)J", a0, a1, a2);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_audioEncoderApplyParameters(JNIEnv *env, jobject self, jlong a0, jlong a1)
{
	static jmethodID method;
	return forward(env, &method, "audioEncoderApplyParameters", "(JJ)J", a0, a1);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_audioEncoderSetParameterValues(JNIEnv *env, jobject self, jlong a0, jlong a1, jobject a2)
{
	static jmethodID method;
	return forward(env, &method, "audioEncoderSetParameterValues", "(JJ[Lcom/lanteza/wms/transcoder/model/TranscoderNativeParameterValue;)J", a0, a1, a2);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_audioEncoderGetParameterValues(JNIEnv *env, jobject self, jlong a0, jlong a1, jobject a2)
{
	static jmethodID method;
	return forward(env, &method, "audioEncoderGetParameterValues", "(JJ[Lcom/lanteza/wms/transcoder/model/TranscoderNativeParameterValue;)J", a0, a1, a2);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_audioEncoderInitialize(JNIEnv *env, jobject self, jlong a0, jlong a1)
{
	static jmethodID method;
	return forward(env, &method, "audioEncoderInitialize", "(JJ)J", a0, a1);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_audioEncoderGetHeaders(JNIEnv *env, jobject self, jlong a0, jlong a1, jobject a2)
{
	static jmethodID method;
	return forward(env, &method, "audioEncoderGetHeaders", "(JJLjava/util/List;)J", a0, a1, a2);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_audioEncoderAddSampleBuffer(JNIEnv *env, jobject self, jlong a0, jlong a1, jlong a2, jobject a3)
{
	static jmethodID method;
	return forward(env, &method, "audioEncoderAddSampleBuffer", "(JJJLjava/util/List;)J", a0, a1, a2, a3);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_audioEncoderAddAudioResampler(JNIEnv *env, jobject self, jlong a0, jlong a1, jobject a2)
{
	static jmethodID method;
	return forward(env, &method, "audioEncoderAddAudioResampler", "(JJLcom/lanteza/wms/transcoder/model/TranscoderNativeAudioResamplerParameters;)J", a0, a1, a2);
}

JNIEXPORT jlong JNICALL Java_com_lanteza_wms_transcoder_model_TranscoderSessionNative_getLogStatements(JNIEnv *env, jobject self, jlong a0, jobject a1)
{
	static jmethodID method;
	return forward(env, &method, "getLogStatements", "(JLjava/util/List;)J", a0, a1);
}
