/* Stand-in for the app's native signing library: EncryptJni.encryptString returns the lowercase hex MD5 of the
 * input's UTF-8 bytes, computed by java.security.MessageDigest through JNI. A Java exception propagates as is. */
#include <jni.h>
#include <stdio.h>

JNIEXPORT jstring JNICALL Java_com_sysatia_EncryptJni_encryptString(JNIEnv *env, jclass cls, jstring text)
{
	jclass strCls = (*env)->FindClass(env, "java/lang/String");
	jmethodID getBytes = (*env)->GetMethodID(env, strCls, "getBytes", "(Ljava/lang/String;)[B");
	jbyteArray in = (jbyteArray) (*env)->CallObjectMethod(env, text, getBytes, (*env)->NewStringUTF(env, "UTF-8"));
	if ((*env)->ExceptionCheck(env))
		return NULL;
	jclass mdCls = (*env)->FindClass(env, "java/security/MessageDigest");
	jmethodID getInstance = (*env)->GetStaticMethodID(env, mdCls, "getInstance", "(Ljava/lang/String;)Ljava/security/MessageDigest;");
	jmethodID digest = (*env)->GetMethodID(env, mdCls, "digest", "([B)[B");
	jobject md = (*env)->CallStaticObjectMethod(env, mdCls, getInstance, (*env)->NewStringUTF(env, "MD5"));
	if ((*env)->ExceptionCheck(env))
		return NULL;
	jbyteArray out = (jbyteArray) (*env)->CallObjectMethod(env, md, digest, in);
	if ((*env)->ExceptionCheck(env))
		return NULL;
	jsize n = (*env)->GetArrayLength(env, out);
	jbyte bytes[64];
	char hex[129];
	(*env)->GetByteArrayRegion(env, out, 0, n, bytes);
	for (jsize i = 0; i < n; i++)
		sprintf(hex + 2 * i, "%02x", (unsigned char) bytes[i]);
	hex[2 * n] = '\0';
	return (*env)->NewStringUTF(env, hex);
}
