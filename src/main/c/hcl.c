/* The JNI entry of the HCL grammar: hands its TSLanguage pointer to com.altatix.sourceparser.Hcl. */
#include <jni.h>

const void *tree_sitter_hcl(void);

JNIEXPORT jlong JNICALL Java_com_altatix_sourceparser_Hcl_pointer(JNIEnv *env, jclass type) {
    return (jlong) tree_sitter_hcl();
}
