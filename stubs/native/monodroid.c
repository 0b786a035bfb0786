/*
 * Stand-in for the Xamarin.Android runtime's native side. mono.android.Runtime.bind registers a
 * Java peer's native method with the matching forwarder below; each forwarder hands the call to
 * mono.android.TypeManager.invoke, the managed stand-in.
 */
#include <jni.h>
#include <string.h>

static jclass type_manager;
static jmethodID invoke_method;

static jobject forward(JNIEnv *env, jobject self, const char *name, jobject p0, jobject p1)
{
    jclass object_class = (*env)->FindClass(env, "java/lang/Object");
    jobjectArray args = (*env)->NewObjectArray(env, 2, object_class, NULL);
    (*env)->SetObjectArrayElement(env, args, 0, p0);
    (*env)->SetObjectArrayElement(env, args, 1, p1);
    return (*env)->CallStaticObjectMethod(env, type_manager, invoke_method, self,
                                          (*env)->NewStringUTF(env, name), args);
}

static jstring n_Call(JNIEnv *env, jobject self, jstring p0, jstring p1)
{
    return (jstring) forward(env, self, "n_Call", p0, p1);
}

static const JNINativeMethod known[] = {
    {"n_Call", "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;", (void *) n_Call},
};

JNIEXPORT void JNICALL Java_mono_android_Runtime_bind(JNIEnv *env, jclass runtime, jclass peer,
                                                      jstring name, jstring signature)
{
    if (type_manager == NULL) {
        type_manager = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "mono/android/TypeManager"));
        invoke_method = (*env)->GetStaticMethodID(env, type_manager, "invoke",
            "(Ljava/lang/Object;Ljava/lang/String;[Ljava/lang/Object;)Ljava/lang/Object;");
    }
    const char *n = (*env)->GetStringUTFChars(env, name, NULL);
    const char *s = (*env)->GetStringUTFChars(env, signature, NULL);
    size_t i;
    for (i = 0; i < sizeof(known) / sizeof(known[0]); i++) {
        if (strcmp(known[i].name, n) == 0 && strcmp(known[i].signature, s) == 0) {
            (*env)->RegisterNatives(env, peer, &known[i], 1);
            break;
        }
    }
    if (i == sizeof(known) / sizeof(known[0])) {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/UnsatisfiedLinkError"), n);
    }
    (*env)->ReleaseStringUTFChars(env, name, n);
    (*env)->ReleaseStringUTFChars(env, signature, s);
}
