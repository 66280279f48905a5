/*
 * Stand-in for the absent native library "scannav-jni" (licence and chart decryption code).
 * It is a licence and decryption stand-in that always refuses: no licence file loads, no key is
 * accepted, no licence code registers and no buffer is decrypted, whatever setting, key or date.
 * GenerateCfg only builds the request text (the "NewLKEY:" and "NewHWID:" lines) from the ids
 * registered by RegisterHwids: a request, not a key.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

#define MAX_IDS 16

static jlong ids[MAX_IDS];
static int id_count = 0;

JNIEXPORT jboolean JNICALL
Java_com_valsania_scannav_ScanNavActivity_LoadLicenceCodes(JNIEnv *env, jclass cls, jstring path)
{
	return JNI_FALSE;
}

JNIEXPORT void JNICALL
Java_com_valsania_scannav_LicenceActivity_RegisterHwids(JNIEnv *env, jclass cls, jlongArray hwids)
{
	jsize n = hwids ? (*env)->GetArrayLength(env, hwids) : 0;
	if (n > MAX_IDS)
		n = MAX_IDS;
	if (n > 0)
		(*env)->GetLongArrayRegion(env, hwids, 0, n, ids);
	id_count = n;
}

JNIEXPORT jstring JNICALL
Java_com_valsania_scannav_LicenceActivity_GenerateCfg(JNIEnv *env, jclass cls)
{
	char buf[64 + MAX_IDS * 20];
	char *p = buf;
	unsigned long long sum = 0;
	int i;
	for (i = 0; i < id_count; i++)
		sum = sum * 31 + (unsigned long long) ids[i];
	p += sprintf(p, "NewLKEY:%016llX\nNewHWID:", sum);
	for (i = 0; i < id_count; i++)
		p += sprintf(p, "%s%016llX", i ? "-" : "", (unsigned long long) ids[i]);
	strcpy(p, "\n");
	return (*env)->NewStringUTF(env, buf);
}

JNIEXPORT jint JNICALL
Java_com_valsania_scannav_LicenceActivity_RegisterLicenceCodes(JNIEnv *env, jclass cls, jstring lic)
{
	return -1;
}

JNIEXPORT jboolean JNICALL
Java_com_valsania_scannav_graphics_MLChart_CheckKey(JNIEnv *env, jclass cls, jstring key)
{
	return JNI_FALSE;
}

JNIEXPORT jint JNICALL
Java_com_valsania_scannav_graphics_MLDisposableBitmap_Decrypt(JNIEnv *env, jclass cls, jbyteArray buffer)
{
	return 0;
}
