/* The native side of com.solvevia.playerads.natives.APIRequest: an HTTP GET with libcurl. */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <curl/curl.h>

struct body {
    char *data;
    size_t size;
};

static size_t append_body(char *chunk, size_t size, size_t count, void *target) {
    struct body *body = target;
    size_t length = size * count;
    char *data = realloc(body->data, body->size + length + 1);
    if (data == NULL) {
        return 0;
    }
    memcpy(data + body->size, chunk, length);
    body->data = data;
    body->size += length;
    body->data[body->size] = '\0';
    return length;
}

/* Follows redirects and returns the body, or "" when the request fails or answers an HTTP error. */
JNIEXPORT jstring JNICALL
Java_com_solvevia_playerads_natives_APIRequest_getRequest(JNIEnv *env, jclass type, jstring url) {
    struct body body = {NULL, 0};
    CURLcode result = CURLE_FAILED_INIT;
    const char *address = (*env)->GetStringUTFChars(env, url, NULL);
    CURL *curl = curl_easy_init();
    if (curl != NULL) {
        curl_easy_setopt(curl, CURLOPT_URL, address);
        curl_easy_setopt(curl, CURLOPT_FOLLOWLOCATION, 1L);
        curl_easy_setopt(curl, CURLOPT_FAILONERROR, 1L);
        curl_easy_setopt(curl, CURLOPT_NOSIGNAL, 1L);
        curl_easy_setopt(curl, CURLOPT_WRITEFUNCTION, append_body);
        curl_easy_setopt(curl, CURLOPT_WRITEDATA, &body);
        result = curl_easy_perform(curl);
        curl_easy_cleanup(curl);
    }
    (*env)->ReleaseStringUTFChars(env, url, address);
    jstring text = (*env)->NewStringUTF(env, result == CURLE_OK && body.data != NULL ? body.data : "");
    free(body.data);
    return text;
}
