/*
 * Stand-in for the native library jdl, which drives a Decklink card. It talks to no device: each
 * handle is one simulated card, whose graph events go to the graph it was connected to through
 * the dsj stand-in. Each set, deck command and banner upload prints one line on stderr of what
 * the card received and what it answered.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>

/* as in Decklink.java and DecklinkIOControl.java */
enum { IO_CONTROL, KEYER, DEV_CTRL, STATUS, CAP_BANNER };
#define INPUT_STATUS_CHANGED 0x11001
#define RS422_ASYNC_REPLY 0x11002
#define V_IN_SDI 0
#define V_IN_HDMI 4

#define E_INVALIDARG ((jint) 0x80070057)
#define KEYING 0x0000C /* internal and external keying */
/* the simulated model: keying, SDI output and input, HD and HD downconversion */
#define FEATURES (KEYING | 0x00040 | 0x00400 | 0x02000 | 0x08000)

typedef struct {
	jobject graph;
	jint inputMode, inputFormat;
	int statusEvents;
	jbyte *banner;
} Card;

static Card *card(jlong handle) {
	return (Card *) (intptr_t) handle;
}

static void fireGraphEvent(JNIEnv *env, Card *c, jint type, jobject value) {
	jmethodID fire = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, c->graph), "fireGraphEvent",
			"(ILjava/lang/Object;)V");
	(*env)->CallVoidMethod(env, c->graph, fire, type, value);
}

static jint readInt_LE(const jbyte *data) {
	const unsigned char *b = (const unsigned char *) data;
	return (jint) (b[0] | b[1] << 8 | b[2] << 16 | (uint32_t) b[3] << 24);
}

JNIEXPORT jlong JNICALL Java_de_rennotro_jdl_Decklink_initDecklinkInstance(JNIEnv *env, jobject self) {
	Card *c = calloc(1, sizeof(Card));
	return c == NULL ? -1 : (jlong) (intptr_t) c;
}

JNIEXPORT jint JNICALL Java_de_rennotro_jdl_Decklink_connectToCard(JNIEnv *env, jobject self, jlong handle,
		jlong graphId) {
	static const char *names[] = { "Decklink Video Render", "Decklink Audio Render", "Decklink Video Capture",
			"Decklink Audio Capture" };
	jclass graphClass = (*env)->FindClass(env, "de/rennotro/dsj/DSFiltergraph");
	jmethodID getGraph = (*env)->GetStaticMethodID(env, graphClass, "getGraph", "(I)Lde/rennotro/dsj/DSFiltergraph;");
	jmethodID find = (*env)->GetMethodID(env, graphClass, "findFilterByName",
			"(Ljava/lang/String;)Lde/rennotro/dsj/DSFilter;");
	jobject graph = (*env)->CallStaticObjectMethod(env, graphClass, getGraph, (jint) graphId);
	jint mask = 0;
	if (handle == -1 || graph == NULL) return 0;
	for (int i = 0; i < 4; i++) {
		if ((*env)->CallObjectMethod(env, graph, find, (*env)->NewStringUTF(env, names[i])) != NULL) mask |= 1 << i;
	}
	card(handle)->graph = (*env)->NewGlobalRef(env, graph);
	return mask;
}

JNIEXPORT jintArray JNICALL Java_de_rennotro_jdl_DecklinkInterface_nativeGet(JNIEnv *env, jobject self,
		jlong handle, jintArray param) {
	Card *c = card(handle);
	jint p[2], reply[3];
	jsize n = 2;
	jintArray out;
	(*env)->GetIntArrayRegion(env, param, 0, 2, p);
	reply[0] = p[0];
	if (p[0] == -1) reply[1] = p[1] >= IO_CONTROL && p[1] <= CAP_BANNER ? p[1] : -1;
	else if (p[0] == IO_CONTROL) reply[1] = FEATURES;
	else if (p[0] == KEYER) reply[1] = FEATURES & KEYING;
	else if (p[0] == STATUS) {
		reply[1] = c->inputMode;
		reply[2] = c->inputFormat;
		n = 3;
	} else reply[1] = -1;
	out = (*env)->NewIntArray(env, n);
	(*env)->SetIntArrayRegion(env, out, 0, n, reply);
	return out;
}

JNIEXPORT jlong JNICALL Java_de_rennotro_jdl_DecklinkInterface_nativeSet(JNIEnv *env, jobject self,
		jlong handle, jintArray param) {
	Card *c = card(handle);
	jint p[8] = { 0 }, stat = 0;
	jsize n = (*env)->GetArrayLength(env, param);
	int changed = 0;
	(*env)->GetIntArrayRegion(env, param, 0, n < 8 ? n : 8, p);
	if (p[0] == IO_CONTROL && p[1] == 1) {
		if (p[2] < V_IN_SDI || p[2] > V_IN_HDMI) stat = E_INVALIDARG;
		else {
			changed = p[2] != c->inputMode || p[3] != c->inputFormat;
			c->inputMode = p[2];
			c->inputFormat = p[3];
		}
	} else if (p[0] == STATUS && p[1] == 0) c->statusEvents = 1;
	fprintf(stderr, "jdl card: set {");
	for (int i = 0; i < n && i < 8; i++) fprintf(stderr, i ? ", %d" : "%d", p[i]);
	fprintf(stderr, "} -> 0x%08X\n", (unsigned) stat);
	if (changed && c->statusEvents) {
		jintArray status = (*env)->NewIntArray(env, 2);
		(*env)->SetIntArrayRegion(env, status, 0, 2, p + 2);
		fireGraphEvent(env, c, INPUT_STATUS_CHANGED, status);
	}
	return stat;
}

/* A deck on RS-422 taking Sony 9-pin frames: the first byte's low nibble counts the data bytes
 * after the second byte, and the last byte is the sum of all before it, mod 256. */
JNIEXPORT jbyteArray JNICALL Java_de_rennotro_jdl_DecklinkInterface_nativeDoCommand(JNIEnv *env, jobject self,
		jlong handle, jint cmd, jint param, jbyteArray data) {
	static const jbyte ack[] = { 0x10, 0x01, 0x11 };
	static const jbyte error[] = { (jbyte) 0xFF, (jbyte) 0x80, 0x07, 0x00, 0x57 };
	jbyte frame[18];
	jsize n = data == NULL ? 0 : (*env)->GetArrayLength(env, data);
	int ok = n >= 3 && n <= 18;
	unsigned sum = 0;
	jbyteArray reply;
	if (ok) (*env)->GetByteArrayRegion(env, data, 0, n, frame);
	ok = ok && n == 3 + (frame[0] & 0x0F);
	for (int i = 0; ok && i < n - 1; i++) sum += (unsigned char) frame[i];
	ok = ok && (sum & 0xFF) == (unsigned char) frame[n - 1];
	reply = (*env)->NewByteArray(env, ok ? 3 : 5);
	(*env)->SetByteArrayRegion(env, reply, 0, ok ? 3 : 5, ok ? ack : error);
	fprintf(stderr, "jdl card: deck command of %d bytes, %s -> %s\n", (int) n, param == 1 ? "async" : "sync",
			ok ? "10 01 11" : "FF 80 07 00 57");
	if (!ok || param != 1) return reply;
	fireGraphEvent(env, card(handle), RS422_ASYNC_REPLY, reply);
	return NULL;
}

JNIEXPORT jlong JNICALL Java_de_rennotro_jdl_DecklinkInterface_nativeSetCaptureBanner(JNIEnv *env,
		jobject self, jlong handle, jbyteArray bmInfoHeader, jbyteArray planar, jint length) {
	Card *c = card(handle);
	jbyte header[40] = { 0 };
	jint stat = E_INVALIDARG;
	if (bmInfoHeader != NULL && planar != NULL && (*env)->GetArrayLength(env, bmInfoHeader) == 40) {
		(*env)->GetByteArrayRegion(env, bmInfoHeader, 0, 40, header);
		if (readInt_LE(header) == 40 && readInt_LE(header + 20) == length
				&& (*env)->GetArrayLength(env, planar) == length) {
			jbyte *copy = realloc(c->banner, length > 0 ? length : 1);
			if (copy != NULL) {
				(*env)->GetByteArrayRegion(env, planar, 0, length, copy);
				c->banner = copy;
				stat = 0;
			}
		}
	}
	fprintf(stderr, "jdl card: capture banner %dx%d, %d bytes -> 0x%08X\n", (int) readInt_LE(header + 4),
			(int) readInt_LE(header + 8), (int) length, (unsigned) stat);
	return stat;
}
