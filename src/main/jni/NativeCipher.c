/*
 * AES in CFB-128 mode with a zero IV for com.welvovio.sslvpnc.openssl.NativeCipher, through
 * OpenSSL's libcrypto. The output is as long as the input. The key is the first size/8 bytes of
 * keyData, with zero bytes where keyData is shorter or null.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <openssl/evp.h>

static jbyteArray aes_cfb(JNIEnv *env, jbyteArray data, jbyteArray keyData, jint size, int enc)
{
	const EVP_CIPHER *type;
	unsigned char key[32] = { 0 };
	unsigned char iv[16] = { 0 };
	jsize len, keyLen;
	jbyte *in;
	unsigned char *out;
	int outLen = 0, finLen = 0, ok;
	EVP_CIPHER_CTX *ctx;
	jbyteArray result;

	if (size == 128)
		type = EVP_aes_128_cfb128();
	else if (size == 192)
		type = EVP_aes_192_cfb128();
	else if (size == 256)
		type = EVP_aes_256_cfb128();
	else
		return NULL;
	if (data == NULL)
		return NULL;
	if (keyData != NULL) {
		keyLen = (*env)->GetArrayLength(env, keyData);
		if (keyLen > size / 8)
			keyLen = size / 8;
		(*env)->GetByteArrayRegion(env, keyData, 0, keyLen, (jbyte *) key);
	}

	len = (*env)->GetArrayLength(env, data);
	in = (*env)->GetByteArrayElements(env, data, NULL);
	out = (unsigned char *) malloc(len > 0 ? len : 1);
	ctx = EVP_CIPHER_CTX_new();
	ok = ctx != NULL && out != NULL
		&& EVP_CipherInit_ex(ctx, type, NULL, key, iv, enc)
		&& EVP_CipherUpdate(ctx, out, &outLen, (unsigned char *) in, len)
		&& EVP_CipherFinal_ex(ctx, out + outLen, &finLen);
	EVP_CIPHER_CTX_free(ctx);
	(*env)->ReleaseByteArrayElements(env, data, in, JNI_ABORT);

	result = NULL;
	if (ok) {
		result = (*env)->NewByteArray(env, len);
		if (result != NULL)
			(*env)->SetByteArrayRegion(env, result, 0, len, (jbyte *) out);
	}
	free(out);
	return result;
}

JNIEXPORT jbyteArray JNICALL Java_com_welvovio_sslvpnc_openssl_NativeCipher_AESEncrypt(JNIEnv *env, jclass cls,
		jbyteArray data, jbyteArray keyData, jint size)
{
	return aes_cfb(env, data, keyData, size, 1);
}

JNIEXPORT jbyteArray JNICALL Java_com_welvovio_sslvpnc_openssl_NativeCipher_AESDecrypt(JNIEnv *env, jclass cls,
		jbyteArray data, jbyteArray keyData, jint size)
{
	return aes_cfb(env, data, keyData, size, 0);
}
