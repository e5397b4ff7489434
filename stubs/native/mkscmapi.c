/*
 * Stand-in for the version-control server's native client library (libmkscmapi), which cannot be
 * had here. Every native method of the wrapper classes in mks.integrations.common is forwarded,
 * the calling object first, to the static method of the same name in
 * mks.integrations.common.TriclopsSiServer, which does the work.
 */
#include <jni.h>
#include <stdarg.h>

#define SERVER "mks/integrations/common/TriclopsSiServer"
#define CLIENT "Lmks/integrations/common/TriclopsSiClient;"
#define PROJECT "Lmks/integrations/common/TriclopsSiProject;"
#define MEMBERS "Lmks/integrations/common/TriclopsSiMembers;"
#define SANDBOX "Lmks/integrations/common/TriclopsSiSandbox;"
#define STRING "Ljava/lang/String;"
#define MKS_JNI_FAILURE 13

#define FUNCTION(CLASS, NAME) JNIEXPORT jint JNICALL Java_mks_integrations_common_##CLASS##_##NAME

static jint forward(JNIEnv *env, const char *name, const char *signature, ...)
{
	jclass server = (*env)->FindClass(env, SERVER);
	jmethodID method = server ? (*env)->GetStaticMethodID(env, server, name, signature) : NULL;
	jint result;
	va_list args;

	if (method == NULL)
		return MKS_JNI_FAILURE;
	va_start(args, signature);
	result = (*env)->CallStaticIntMethodV(env, server, method, args);
	va_end(args);
	return result;
}

/* TriclopsSiClient */

FUNCTION(TriclopsSiClient, siInitialize)(JNIEnv *env, jobject self, jstring caller, jint major, jint minor)
{
	return forward(env, "siInitialize", "(" CLIENT STRING "II)I", self, caller, major, minor);
}

FUNCTION(TriclopsSiClient, siAdvancedConnect)(JNIEnv *env, jobject self, jint instance, jstring host, jstring port,
	jstring user, jstring password)
{
	return forward(env, "siAdvancedConnect", "(" CLIENT "I" STRING STRING STRING STRING ")I", self, instance, host, port,
		user, password);
}

FUNCTION(TriclopsSiClient, siDisconnect)(JNIEnv *env, jobject self, jint instance)
{
	return forward(env, "siDisconnect", "(" CLIENT "I)I", self, instance);
}

FUNCTION(TriclopsSiClient, siLog)(JNIEnv *env, jobject self, jint instance, jstring caller, jint level, jint type,
	jstring message)
{
	return forward(env, "siLog", "(" CLIENT "I" STRING "II" STRING ")I", self, instance, caller, level, type, message);
}

FUNCTION(TriclopsSiClient, siHooksListRegisteredProjects)(JNIEnv *env, jobject self, jint instance)
{
	return forward(env, "siHooksListRegisteredProjects", "(" CLIENT "I)I", self, instance);
}

JNIEXPORT jstring JNICALL Java_mks_integrations_common_TriclopsSiClient_siGetLastErrorString(JNIEnv *env, jobject self,
	jint instance)
{
	jclass server = (*env)->FindClass(env, SERVER);
	jmethodID method = server ? (*env)->GetStaticMethodID(env, server, "siGetLastErrorString", "(" CLIENT "I)" STRING)
		: NULL;

	if (method == NULL)
		return NULL;
	return (jstring)(*env)->CallStaticObjectMethod(env, server, method, self, instance);
}

/* TriclopsSiProject */

FUNCTION(TriclopsSiProject, siDropProject)(JNIEnv *env, jobject self, jint instance, jint flags)
{
	return forward(env, "siDropProject", "(" PROJECT "II)I", self, instance, flags);
}

FUNCTION(TriclopsSiProject, siDropSubProject)(JNIEnv *env, jobject self, jint instance, jstring path, jint flags)
{
	return forward(env, "siDropSubProject", "(" PROJECT "I" STRING "I)I", self, instance, path, flags);
}

FUNCTION(TriclopsSiProject, siCreateProject)(JNIEnv *env, jobject self, jint instance)
{
	return forward(env, "siCreateProject", "(" PROJECT "I)I", self, instance);
}

FUNCTION(TriclopsSiProject, siCreateSubProject)(JNIEnv *env, jobject self, jint instance, jstring path)
{
	return forward(env, "siCreateSubProject", "(" PROJECT "I" STRING ")I", self, instance, path);
}

FUNCTION(TriclopsSiProject, siAddProjectLabel)(JNIEnv *env, jobject self, jint instance, jint flags, jstring label)
{
	return forward(env, "siAddProjectLabel", "(" PROJECT "II" STRING ")I", self, instance, flags, label);
}

FUNCTION(TriclopsSiProject, siDeleteProjectLabel)(JNIEnv *env, jobject self, jint instance, jstring label)
{
	return forward(env, "siDeleteProjectLabel", "(" PROJECT "I" STRING ")I", self, instance, label);
}

FUNCTION(TriclopsSiProject, siProjectLockMembers)(JNIEnv *env, jobject self, jint instance, jint flags, jstring revision)
{
	return forward(env, "siProjectLockMembers", "(" PROJECT "II" STRING ")I", self, instance, flags, revision);
}

FUNCTION(TriclopsSiProject, siProjectUnlockMembers)(JNIEnv *env, jobject self, jint instance, jint flags, jstring revision)
{
	return forward(env, "siProjectUnlockMembers", "(" PROJECT "II" STRING ")I", self, instance, flags, revision);
}

FUNCTION(TriclopsSiProject, siListProjectMembers)(JNIEnv *env, jobject self, jint instance)
{
	return forward(env, "siListProjectMembers", "(" PROJECT "I)I", self, instance);
}

/* TriclopsSiMembers */

FUNCTION(TriclopsSiMembers, siProjectAddMembers)(JNIEnv *env, jobject self, jint instance, jint flags, jstring revision,
	jstring comments)
{
	return forward(env, "siProjectAddMembers", "(" MEMBERS "II" STRING STRING ")I", self, instance, flags, revision,
		comments);
}

FUNCTION(TriclopsSiMembers, siProjectCheckOutMembers)(JNIEnv *env, jobject self, jint instance, jint flags,
	jstring revision)
{
	return forward(env, "siProjectCheckOutMembers", "(" MEMBERS "II" STRING ")I", self, instance, flags, revision);
}

FUNCTION(TriclopsSiMembers, siProjectCheckInMembers)(JNIEnv *env, jobject self, jint instance, jint flags,
	jstring revision, jstring comments)
{
	return forward(env, "siProjectCheckInMembers", "(" MEMBERS "II" STRING STRING ")I", self, instance, flags, revision,
		comments);
}

FUNCTION(TriclopsSiMembers, siGetArchiveViewOutput)(JNIEnv *env, jobject self, jint instance, jint flags,
	jstring revision)
{
	return forward(env, "siGetArchiveViewOutput", "(" MEMBERS "II" STRING ")I", self, instance, flags, revision);
}

/* TriclopsSiSandbox */

FUNCTION(TriclopsSiSandbox, siCreateSandbox)(JNIEnv *env, jobject self, jint instance)
{
	return forward(env, "siCreateSandbox", "(" SANDBOX "I)I", self, instance);
}

FUNCTION(TriclopsSiSandbox, siCreateSandboxEx)(JNIEnv *env, jobject self, jint instance, jstring projectPath)
{
	return forward(env, "siCreateSandboxEx", "(" SANDBOX "I" STRING ")I", self, instance, projectPath);
}

FUNCTION(TriclopsSiSandbox, siCreateSandboxArgs)(JNIEnv *env, jobject self, jint instance, jstring projectPath,
	jint settings, jstring arguments)
{
	return forward(env, "siCreateSandboxArgs", "(" SANDBOX "I" STRING "I" STRING ")I", self, instance, projectPath,
		settings, arguments);
}

FUNCTION(TriclopsSiSandbox, siCreateProject)(JNIEnv *env, jobject self, jint instance, jobject members)
{
	return forward(env, "siCreateProject", "(" SANDBOX "I" MEMBERS ")I", self, instance, members);
}

FUNCTION(TriclopsSiSandbox, siValidateSandbox)(JNIEnv *env, jobject self, jint instance)
{
	return forward(env, "siValidateSandbox", "(" SANDBOX "I)I", self, instance);
}

FUNCTION(TriclopsSiSandbox, siOpenSandboxView)(JNIEnv *env, jobject self, jint instance, jobject members)
{
	return forward(env, "siOpenSandboxView", "(" SANDBOX "I" MEMBERS ")I", self, instance, members);
}

FUNCTION(TriclopsSiSandbox, siOpenSandboxInformationView)(JNIEnv *env, jobject self, jint instance)
{
	return forward(env, "siOpenSandboxInformationView", "(" SANDBOX "I)I", self, instance);
}

FUNCTION(TriclopsSiSandbox, siGetSandboxMembers)(JNIEnv *env, jobject self, jint instance, jint flags)
{
	return forward(env, "siGetSandboxMembers", "(" SANDBOX "II)I", self, instance, flags);
}

FUNCTION(TriclopsSiSandbox, siGetNumberSandboxMembers)(JNIEnv *env, jobject self, jint instance)
{
	return forward(env, "siGetNumberSandboxMembers", "(" SANDBOX "I)I", self, instance);
}

FUNCTION(TriclopsSiSandbox, siSandboxAttachListener)(JNIEnv *env, jobject self, jint instance, jint listener)
{
	return forward(env, "siSandboxAttachListener", "(" SANDBOX "II)I", self, instance, listener);
}

FUNCTION(TriclopsSiSandbox, siSandboxRemoveListener)(JNIEnv *env, jobject self, jint instance)
{
	return forward(env, "siSandboxRemoveListener", "(" SANDBOX "I)I", self, instance);
}

FUNCTION(TriclopsSiSandbox, siCheckpointProject)(JNIEnv *env, jobject self, jint instance)
{
	return forward(env, "siCheckpointProject", "(" SANDBOX "I)I", self, instance);
}
