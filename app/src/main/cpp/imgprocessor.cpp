#include <jni.h>
#include <opencv2/imgproc.hpp>
#include <opencv2/photo.hpp>

using namespace cv;

#define CV_FN(name) Java_com_cylerex_translate_ocr_CvPhotoAnalyzer_##name
#define GEN_BITMAP CV_FN(nativeGenBitmap_00024app)
#define DEAL_PICTURE Java_com_cylerex_translate_test_TestActivity_dealPicture
#define TRY try {
#define CATCH } catch (const std::exception &e) { \
    if (!env->ExceptionCheck()) env->ThrowNew(env->FindClass("java/lang/RuntimeException"), e.what()); } return 0;

// Bitmap -> BGRA Mat (ARGB ints are B,G,R,A bytes on little-endian)
static Mat toMat(JNIEnv *env, jobject bmp) {
    jclass c = env->GetObjectClass(bmp);
    int w = env->CallIntMethod(bmp, env->GetMethodID(c, "getWidth", "()I"));
    int h = env->CallIntMethod(bmp, env->GetMethodID(c, "getHeight", "()I"));
    Mat m(h, w, CV_8UC4);
    jintArray a = env->NewIntArray(w * h);
    if (!a) throw std::runtime_error("out of memory");
    env->CallVoidMethod(bmp, env->GetMethodID(c, "getPixels", "([IIIIIII)V"), a, 0, w, 0, 0, w, h);
    if (env->ExceptionCheck()) throw std::runtime_error("getPixels failed");
    env->GetIntArrayRegion(a, 0, w * h, (jint *) m.data);
    env->DeleteLocalRef(a);
    return m;
}

static jobject toBitmap(JNIEnv *env, const Mat &bgra, const char *config) {
    jclass bc = env->FindClass("android/graphics/Bitmap");
    jclass cc = env->FindClass("android/graphics/Bitmap$Config");
    jobject cfg = env->GetStaticObjectField(cc, env->GetStaticFieldID(cc, config, "Landroid/graphics/Bitmap$Config;"));
    Mat m = bgra.isContinuous() ? bgra : bgra.clone();
    int n = (int) m.total();
    jintArray a = env->NewIntArray(n);
    if (!a) return 0;
    env->SetIntArrayRegion(a, 0, n, (const jint *) m.data);
    return env->CallStaticObjectMethod(bc, env->GetStaticMethodID(bc, "createBitmap",
            "([IIILandroid/graphics/Bitmap$Config;)Landroid/graphics/Bitmap;"), a, m.cols, m.rows, cfg);
}

// ORs into mask the strokes inside region that contrast with the region's majority (background) colour
static void addStrokes(const Mat &gray, const Mat &region, int k, Mat mask) {
    if (!countNonZero(region)) return;
    double m = mean(gray, region)[0];
    bool dark = countNonZero((gray < m) & region) < countNonZero((gray >= m) & region);
    Mat hat, bin;
    k |= 1;
    morphologyEx(gray, hat, dark ? MORPH_BLACKHAT : MORPH_TOPHAT, getStructuringElement(MORPH_RECT, Size(k, k)));
    if (threshold(hat, bin, 0, 255, THRESH_BINARY | THRESH_OTSU) < 25) threshold(hat, bin, 25, 255, THRESH_BINARY);
    bin &= region;
    dilate(bin, bin, getStructuringElement(MORPH_ELLIPSE, Size(5, 5)));
    bitwise_or(mask, bin, mask);
}

static Mat inpaintBgra(const Mat &bgr, const Mat &mask) {
    Mat out, res;
    if (countNonZero(mask)) inpaint(bgr, mask, out, 3, INPAINT_TELEA); else out = bgr;
    cvtColor(out, res, COLOR_BGR2BGRA);
    return res;
}

static Mat toBgr(const Mat &bgra) {
    Mat m;
    cvtColor(bgra, m, COLOR_BGRA2BGR);
    return m;
}

extern "C" {

JNIEXPORT jobject JNICALL CV_FN(nativeCreate)(JNIEnv *env, jclass cls, jobject bmp) {
    TRY
    Mat *m = new Mat(toBgr(toMat(env, bmp)));
    jobject o = env->NewObject(cls, env->GetMethodID(cls, "<init>", "(J)V"), (jlong) m);
    if (!o) { delete m; return 0; }
    return o;
    CATCH
}

JNIEXPORT void JNICALL CV_FN(nativeRecycle)(JNIEnv *, jclass, jlong p) {
    delete (Mat *) p;
}

JNIEXPORT jobject JNICALL CV_FN(nativeCompressBitmap)(JNIEnv *env, jclass, jobject bmp) {
    TRY
    return toBitmap(env, toMat(env, bmp), "RGB_565");
    CATCH
}

JNIEXPORT jobject JNICALL GEN_BITMAP(JNIEnv *env, jclass, jlong p, jobject rect,
        jobjectArray corners, jobjectArray lines) {
    TRY
    const Mat &img = *(Mat *) p;
    jclass rc = env->GetObjectClass(rect);
    int l = env->GetIntField(rect, env->GetFieldID(rc, "left", "I"));
    int t = env->GetIntField(rect, env->GetFieldID(rc, "top", "I"));
    int w = std::max(env->GetIntField(rect, env->GetFieldID(rc, "right", "I")) - l, 1);
    int h = std::max(env->GetIntField(rect, env->GetFieldID(rc, "bottom", "I")) - t, 1);
    Mat out = Mat::zeros(h, w, CV_8UC4);
    Rect r = Rect(l, t, w, h) & Rect(0, 0, img.cols, img.rows);
    if (!r.empty()) {
        Point off(l - r.x, t - r.y);
        jclass pc = env->FindClass("android/graphics/Point");
        jfieldID fx = env->GetFieldID(pc, "x", "I"), fy = env->GetFieldID(pc, "y", "I");
        auto poly = [&](jobjectArray a) {
            std::vector<Point> v;
            for (int i = 0, n = a ? env->GetArrayLength(a) : 0; i < n; i++) {
                jobject o = env->GetObjectArrayElement(a, i);
                if (o) v.emplace_back(Point(env->GetIntField(o, fx), env->GetIntField(o, fy)) + off);
                env->DeleteLocalRef(o);
            }
            return v;
        };
        std::vector<std::vector<Point>> polys;
        for (int i = 0, n = lines ? env->GetArrayLength(lines) : 0; i < n; i++) {
            auto a = (jobjectArray) env->GetObjectArrayElement(lines, i);
            polys.push_back(poly(a));
            env->DeleteLocalRef(a);
        }
        if (polys.empty()) polys.push_back(poly(corners));
        Mat sub = img(r), gray, mask = Mat::zeros(r.size(), CV_8U);
        cvtColor(sub, gray, COLOR_BGR2GRAY);
        for (auto &pl : polys) {
            if (pl.empty()) continue;
            Rect b = boundingRect(pl);
            int k = std::max(3, std::min(b.width, b.height) / 2), d = std::max(2, k / 4);
            Rect q = Rect(b.x - k, b.y - k, b.width + 2 * k, b.height + 2 * k) & Rect(0, 0, r.width, r.height);
            if (q.empty()) continue;
            Mat reg = Mat::zeros(q.size(), CV_8U);
            fillPoly(reg, std::vector<std::vector<Point>>{pl}, 255, LINE_8, 0, -q.tl());
            dilate(reg, reg, getStructuringElement(MORPH_ELLIPSE, Size(2 * d + 1, 2 * d + 1)));
            addStrokes(gray(q), reg, k, mask(q));
        }
        inpaintBgra(sub, mask).copyTo(out(Rect(r.x - l, r.y - t, r.width, r.height)));
    }
    return toBitmap(env, out, "ARGB_8888");
    CATCH
}

JNIEXPORT jobject JNICALL DEAL_PICTURE(JNIEnv *env, jobject, jobject bmp) {
    TRY
    Mat bgr = toBgr(toMat(env, bmp)), gray, mask = Mat::zeros(bgr.size(), CV_8U);
    cvtColor(bgr, gray, COLOR_BGR2GRAY);
    addStrokes(gray, Mat(bgr.size(), CV_8U, Scalar(255)), std::clamp(std::min(bgr.cols, bgr.rows) / 20, 9, 31), mask);
    return toBitmap(env, inpaintBgra(bgr, mask), "ARGB_8888");
    CATCH
}

}
