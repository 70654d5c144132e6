/*
 * Stand-in for the maker's PageScanAPI.dll and the scanner it drives, for the tests and the example only
 * (the main jar does not contain it). The device is the folder that PAGESCAN_DEVICE names; the contract is
 * ../shared/STANDIN.md and the declarations in PageScanApiNative.java.
 */
#include <math.h>
#include <png.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <jpeglib.h>
#include <sys/stat.h>
#include <time.h>
#include <unistd.h>

#define OK 0
#define FAIL 1
#define NOT_FOUND 51
#define NOT_CONNECTED 52
#define ALREADY_CONNECTED 53
#define BAD_BUFFER_SIZE 71

#pragma pack(push, 1)
typedef struct { char CompileDate[12]; char CompileTime[9]; int Version; int Number; } TPSAAPIInfo;
typedef struct {
	char CompileDate[12]; char CompileTime[9];
	unsigned char Support_UV, Support_Color, Support_Barcode, Support_MSR, Support_Display,
		Support_ExtStatusLed, Support_ExtBuzzer;
	int Version; int Number;
} TPSADeviceInfo;
typedef struct { unsigned char Enabled, Color, Usage; int Duration, HighTime, LowTime; } TPSAStatusLEDSettings;
typedef struct { unsigned char Volume; int Duration, HighTime, LowTime; } TPSABuzzerSettings2;
#pragma pack(pop)
typedef struct { int ScanIRLight, ScanUvOnlyLight, ScanUV3Light, ScanVisibleLight, Resolution, ScanFlags; } TPSAScanSettingsEx;
/* how JNA hands over a packed struct by value (see STANDIN.md) */
typedef struct { unsigned char b[16]; } ByValue16;

typedef void (*TOnDebug)(int level, const char *fileName, const char *functionName, int lineNumber,
		const char *message, const char *data);

/* ---- errors and log ---- */

static __thread int lastError;
static __thread char lastMessage[512];
static TOnDebug debugCallback;
static int debugLevel = 16;

static void logAt(int level, const char *function, int line, const char *format, ...) {
	TOnDebug f = debugCallback;
	if (f == NULL || debugLevel == 16 || level > debugLevel)
		return;
	char message[512];
	va_list args;
	va_start(args, format);
	vsnprintf(message, sizeof message, format, args);
	va_end(args);
	f(level, __FILE__, function, line, message, NULL);
}
#define LOG_INFO(...) logAt(20, __func__, __LINE__, __VA_ARGS__)

static int failAt(int code, const char *function, int line, const char *format, ...) {
	char cause[400];
	va_list args;
	va_start(args, format);
	vsnprintf(cause, sizeof cause, format, args);
	va_end(args);
	lastError = code;
	snprintf(lastMessage, sizeof lastMessage, "%s: %s", function, cause);
	logAt(18, function, line, "%s", lastMessage);
	return code;
}
#define FAILED(code, ...) failAt(code, __func__, __LINE__, __VA_ARGS__)

void PSA_GetLastPSAError(int *pErrorId, char *pErrorMessage, int size) {
	*pErrorId = lastError;
	if (pErrorMessage != NULL && size > 0)
		snprintf(pErrorMessage, size, "%s", lastMessage);
}

void PSA_SetupDebug(TOnDebug f, int level) {
	debugCallback = f;
	debugLevel = level;
}

/* ---- the device folder ---- */

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int connected;

static const char *devicePath(const char *name, char *buffer, size_t size) {
	const char *dir = getenv("PAGESCAN_DEVICE");
	snprintf(buffer, size, "%s/%s", dir ? dir : "", name);
	return buffer;
}

static int deviceFileExists(const char *name) {
	char path[4096];
	struct stat st;
	return stat(devicePath(name, path, sizeof path), &st) == 0;
}

static int plugged(void) {
	const char *dir = getenv("PAGESCAN_DEVICE");
	struct stat st;
	return dir != NULL && stat(dir, &st) == 0 && S_ISDIR(st.st_mode);
}

/* A file of the device folder with a terminating zero added, or NULL; *length without the zero. */
static char *readDeviceFile(const char *name, long *length) {
	char path[4096];
	FILE *f = fopen(devicePath(name, path, sizeof path), "rb");
	if (f == NULL)
		return NULL;
	fseek(f, 0, SEEK_END);
	long n = ftell(f);
	fseek(f, 0, SEEK_SET);
	char *data = malloc(n + 1);
	n = (long)fread(data, 1, n, f);
	fclose(f);
	data[n] = 0;
	if (length != NULL)
		*length = n;
	return data;
}

static int isConnected(void) {
	pthread_mutex_lock(&lock);
	if (connected && !plugged())
		connected = 0;
	int result = connected;
	pthread_mutex_unlock(&lock);
	return result;
}

#define NEED_CONNECTION if (!isConnected()) return FAILED(NOT_CONNECTED, "device not connected")

/* ---- device state ---- */

static const double GLASS_WIDTH_MM = 128, GLASS_HEIGHT_MM = 90;
static const int DPI[] = { 0, 150, 300, 400, 500, 600 };
/* IR, UV and visible light used, UV3 not, resolution Default */
#define START_SETTINGS { 1, 1, 0, 1, 2, 0 }

static TPSAScanSettingsEx scanSettings = START_SETTINGS;
static double exposure[4] = { 1, 1, 1, 1 };
static double thumbnailExposure = 1;
static unsigned char autoReset;
static TPSAStatusLEDSettings statusLed[2];
static TPSABuzzerSettings2 buzzer;
static long clockOffset;
static unsigned char *pentaConfig;
static int pentaConfigLength;

static void clearDisplay(void);

static int validResolution(int resolution) {
	return resolution >= 1 && resolution <= 5;
}

static int pixels(double mm, int resolution) {
	return (int)lround(mm * DPI[resolution] / 25.4);
}

static int pixelsPerMeter(int resolution) {
	return (int)lround(DPI[resolution] / 0.0254);
}

static void storeBytes(unsigned char **target, int *targetLength, const void *data, int length) {
	free(*target);
	*target = malloc(length > 0 ? length : 1);
	memcpy(*target, data, length);
	*targetLength = length;
}

/* ---- connection ---- */

static void startPolling(void);

int PSA_ConnectToDevice(void) {
	startPolling();
	pthread_mutex_lock(&lock);
	int result = connected ? ALREADY_CONNECTED : plugged() ? OK : NOT_FOUND;
	if (result == OK)
		connected = 1;
	pthread_mutex_unlock(&lock);
	if (result == ALREADY_CONNECTED)
		return FAILED(result, "already connected");
	if (result == NOT_FOUND)
		return FAILED(result, "no device at '%s'", getenv("PAGESCAN_DEVICE") ? getenv("PAGESCAN_DEVICE") : "");
	return OK;
}

int PSA_DisconnectFromDevice(void) {
	NEED_CONNECTION;
	pthread_mutex_lock(&lock);
	connected = 0;
	pthread_mutex_unlock(&lock);
	return OK;
}

int PSA_ResetDevice(void) {
	NEED_CONNECTION;
	scanSettings = (TPSAScanSettingsEx)START_SETTINGS;
	for (int i = 0; i < 4; i++)
		exposure[i] = 1;
	thumbnailExposure = 1;
	memset(statusLed, 0, sizeof statusLed);
	memset(&buzzer, 0, sizeof buzzer);
	clearDisplay();
	LOG_INFO("device reset");
	return OK;
}

unsigned char PSA_IsDeviceConnected(void) {
	return (unsigned char)isConnected();
}

unsigned char PSA_IsDevicePlugged(void) {
	return (unsigned char)plugged();
}

int PSA_SetAutoReset(unsigned char enable) {
	NEED_CONNECTION;
	autoReset = enable;
	return OK;
}

int PSA_GetAutoReset(unsigned char *pEnable) {
	NEED_CONNECTION;
	*pEnable = autoReset;
	return OK;
}

/* ---- information ---- */

int PSA_GetAPIInfo(TPSAAPIInfo *pInfo) {
	memset(pInfo, 0, sizeof *pInfo);
	memcpy(pInfo->CompileDate, __DATE__, sizeof pInfo->CompileDate);
	memcpy(pInfo->CompileTime, __TIME__, sizeof pInfo->CompileTime);
	pInfo->Version = 1;
	return OK;
}

const char *PSA_GetDllVersion(void) {
	return "1.0.0";
}

int PSA_GetSystemInfo(TPSADeviceInfo *pInfo) {
	NEED_CONNECTION;
	memset(pInfo, 0, sizeof *pInfo);
	memcpy(pInfo->CompileDate, __DATE__, sizeof pInfo->CompileDate);
	memcpy(pInfo->CompileTime, __TIME__, sizeof pInfo->CompileTime);
	pInfo->Support_UV = pInfo->Support_Color = pInfo->Support_Barcode = pInfo->Support_MSR =
		pInfo->Support_Display = pInfo->Support_ExtStatusLed = pInfo->Support_ExtBuzzer = 1;
	pInfo->Version = 1;
	return OK;
}

int PSA_GetSystemInfoFlags(int *pFlags) {
	NEED_CONNECTION;
	*pFlags = 0x1 | 0x2 | 0x4 | 0x8 | 0x10 | 0x20 | 0x40 | 0x80 | 0x200 | 0x400 | 0x800;
	return OK;
}

int PSA_GetSystemVidPid(int *pVID, int *pPID) {
	NEED_CONNECTION;
	*pVID = 0x1209;
	*pPID = 0x0001;
	return OK;
}

int PSA_GetResolutionInfo(int resolution, int *pPixelPerMeterX, int *pPixelPerMeterY, int *pImageWidth,
		int *pImageHeight) {
	NEED_CONNECTION;
	if (!validResolution(resolution))
		return FAILED(FAIL, "unknown resolution %d", resolution);
	*pPixelPerMeterX = *pPixelPerMeterY = pixelsPerMeter(resolution);
	*pImageWidth = pixels(GLASS_WIDTH_MM, resolution);
	*pImageHeight = pixels(GLASS_HEIGHT_MM, resolution);
	return OK;
}

int PSA_GetCurrentPixelDensity(int *pPixelDensityX, int *pPixelDensityY) {
	NEED_CONNECTION;
	*pPixelDensityX = *pPixelDensityY = pixelsPerMeter(scanSettings.Resolution);
	return OK;
}

int PSA_SetScanSettingsEx(TPSAScanSettingsEx settings) {
	NEED_CONNECTION;
	if (!validResolution(settings.Resolution))
		return FAILED(FAIL, "unknown resolution %d", settings.Resolution);
	scanSettings = settings;
	return OK;
}

int PSA_GetScanSettingsEx(TPSAScanSettingsEx *pSettings) {
	NEED_CONNECTION;
	*pSettings = scanSettings;
	return OK;
}

int PSA_GetBatteryChargeLevel(int *pPercent) {
	NEED_CONNECTION;
	char *text = readDeviceFile("battery", NULL);
	*pPercent = text ? atoi(text) : 100;
	free(text);
	return OK;
}

/* ---- clock ---- */

int PSA_GetRealTimeClock(int *pDay, int *pMonth, int *pYear, int *pHour, int *pMinute, int *pSecond) {
	NEED_CONNECTION;
	time_t now = time(NULL) + clockOffset;
	struct tm t;
	localtime_r(&now, &t);
	*pDay = t.tm_mday;
	*pMonth = t.tm_mon + 1;
	*pYear = t.tm_year + 1900;
	*pHour = t.tm_hour;
	*pMinute = t.tm_min;
	*pSecond = t.tm_sec;
	return OK;
}

int PSA_SetRealTimeClock(int day, int month, int year, int hour, int minute, int second) {
	NEED_CONNECTION;
	struct tm t = { 0 };
	t.tm_mday = day;
	t.tm_mon = month - 1;
	t.tm_year = year - 1900;
	t.tm_hour = hour;
	t.tm_min = minute;
	t.tm_sec = second;
	t.tm_isdst = -1;
	time_t when = mktime(&t);
	/* mktime normalizes an invalid date, so the fields then differ from the ones given */
	if (when == (time_t)-1 || t.tm_mday != day || t.tm_mon != month - 1 || t.tm_year != year - 1900
			|| hour < 0 || hour > 23 || minute < 0 || minute > 59 || second < 0 || second > 59)
		return FAILED(FAIL, "invalid date %02d.%02d.%04d %02d:%02d:%02d", day, month, year, hour, minute, second);
	clockOffset = (long)(when - time(NULL));
	return OK;
}

/* ---- properties ---- */

static const char *propertyString(int id) {
	switch (id) {
	case 0x1: case 0x16: return __DATE__;
	case 0x2: case 0x17: return __TIME__;
	case 0x3: return "1.0.0";
	case 0x4: return "1";
	case 0x18: return "1.0";
	case 0x34: return "STANDIN-0001";
	}
	return NULL;
}

static int propertyUInt(int id, unsigned int *value) {
	switch (id) {
	case 0x14: *value = 0x1209; return 1;
	case 0x15: *value = 0x0001; return 1;
	case 0x19: *value = 1; return 1;
	case 0x1A: *value = 0; return 1;
	}
	return 0;
}

static int propertyInt(int id, int *value) {
	*value = 1;
	return id >= 0x64 && id <= 0x6E;
}

/* ids 1 to 4 are the library's own; the others need the device (a Get... without it fails with 1) */
static int reachable(int id) {
	return (id >= 1 && id <= 4) || isConnected();
}

unsigned char PSA_HasPropertyString(int id) {
	return propertyString(id) != NULL && reachable(id);
}

int PSA_GetPropertyStringSize(int id, int *pSize) {
	if (!reachable(id))
		return FAILED(FAIL, "property 0x%X needs the device connected", id);
	if (propertyString(id) == NULL)
		return FAILED(FAIL, "no string property 0x%X", id);
	*pSize = (int)strlen(propertyString(id)) + 1;
	return OK;
}

int PSA_GetPropertyString(int id, char *pValue, int size) {
	int needed;
	int result = PSA_GetPropertyStringSize(id, &needed);
	if (result != OK)
		return result;
	if (size < needed)
		return FAILED(BAD_BUFFER_SIZE, "buffer of %d bytes for %d", size, needed);
	memcpy(pValue, propertyString(id), needed);
	return OK;
}

unsigned char PSA_HasPropertyInt(int id) {
	int value;
	return propertyInt(id, &value) && reachable(id);
}

int PSA_GetPropertyInt(int id, int *pValue) {
	if (!reachable(id))
		return FAILED(FAIL, "property 0x%X needs the device connected", id);
	if (!propertyInt(id, pValue))
		return FAILED(FAIL, "no int property 0x%X", id);
	return OK;
}

unsigned char PSA_HasPropertyUInt(int id) {
	unsigned int value;
	return propertyUInt(id, &value) && reachable(id);
}

int PSA_GetPropertyUInt(int id, unsigned int *pValue) {
	if (!reachable(id))
		return FAILED(FAIL, "property 0x%X needs the device connected", id);
	if (!propertyUInt(id, pValue))
		return FAILED(FAIL, "no unsigned property 0x%X", id);
	return OK;
}

unsigned char PSA_HasPropertyDouble(int id) {
	return 0;
}

int PSA_GetPropertyDouble(int id, double *pValue) {
	if (!reachable(id))
		return FAILED(FAIL, "property 0x%X needs the device connected", id);
	return FAILED(FAIL, "no double property 0x%X", id);
}

/* ---- configuration and updates ---- */

int PSA_RequestPentaConfig(int *pLength) {
	NEED_CONNECTION;
	*pLength = pentaConfigLength;
	return OK;
}

int PSA_GetPentaConfig(unsigned char *pData) {
	NEED_CONNECTION;
	memcpy(pData, pentaConfig, pentaConfigLength);
	return OK;
}

int PSA_SetPentaConfig(const unsigned char *pData, int length) {
	NEED_CONNECTION;
	storeBytes(&pentaConfig, &pentaConfigLength, pData, length);
	LOG_INFO("configuration: %d bytes stored", length);
	return OK;
}

int PSA_UpdateDevice(int volume, const unsigned char *pData, int length) {
	NEED_CONNECTION;
	if (volume == 1) {
		storeBytes(&pentaConfig, &pentaConfigLength, pData, length);
		LOG_INFO("configuration update: %d bytes", length);
		return OK;
	}
	if (volume != 0 && volume != (int)0xF0000000)
		return FAILED(FAIL, "unknown update type 0x%X", volume);
	if (length <= 0)
		return FAILED(FAIL, "no data");
	LOG_INFO("%s update: %d bytes", volume == 0 ? "firmware" : "bootloader", length);
	return OK;
}

int PSA_UpdateFirmware(const unsigned char *data, long length, int timeoutMs, unsigned char unknown) {
	NEED_CONNECTION;
	if (length <= 0 || data[0] != ':')
		return FAILED(FAIL, "not an Intel HEX image");
	LOG_INFO("firmware: %ld bytes of Intel HEX, timeout %d", length, timeoutMs);
	return OK;
}

/* ---- LEDs and buzzer ---- */

int PSA_SetStatusLEDSettings(unsigned char which, ByValue16 settings) {
	NEED_CONNECTION;
	if (which > 1)
		return FAILED(FAIL, "no status LED %d", which);
	memcpy(&statusLed[which], settings.b, sizeof statusLed[which]);
	return OK;
}

int PSA_GetStatusLEDSettings(unsigned char which, TPSAStatusLEDSettings *pSettings) {
	NEED_CONNECTION;
	if (which > 1)
		return FAILED(FAIL, "no status LED %d", which);
	*pSettings = statusLed[which];
	return OK;
}

int PSA_UseStatusLED(unsigned char which) {
	NEED_CONNECTION;
	if (which > 1)
		return FAILED(FAIL, "no status LED %d", which);
	TPSAStatusLEDSettings *s = &statusLed[which];
	LOG_INFO("status LED %d: enabled %d, color %d, usage %d, duration %d, high %d, low %d",
			which, s->Enabled, s->Color, s->Usage, s->Duration, s->HighTime, s->LowTime);
	return OK;
}

int PSA_SetExtStatusLED(int pattern) {
	NEED_CONNECTION;
	LOG_INFO("external status LED: pattern %d", pattern);
	return OK;
}

int PSA_SetBuzzerSettings2(ByValue16 settings) {
	NEED_CONNECTION;
	memcpy(&buzzer, settings.b, sizeof buzzer);
	return OK;
}

int PSA_GetBuzzerSettings2(TPSABuzzerSettings2 *pSettings) {
	NEED_CONNECTION;
	*pSettings = buzzer;
	return OK;
}

int PSA_UseBuzzer(void) {
	NEED_CONNECTION;
	LOG_INFO("buzzer: volume %d, duration %d, high %d, low %d",
			buzzer.Volume, buzzer.Duration, buzzer.HighTime, buzzer.LowTime);
	return OK;
}

/* ---- pictures ---- */

typedef struct { int width, height, channels; unsigned char *pixels; } Picture;
typedef struct { int x, y, width, height; } Box; /* width 0: no box */
typedef struct { unsigned char *data; long size; } Buffer;

static const char *LIGHT_FILE[] = { "document.ir.ppm", "document.ppm", "document.uv.ppm", "document.uv.ppm" };

static Picture captured[4];
static int capturedResolution[4];
static double capturedExposure[4];

static int readPpm(const char *name, Picture *p) {
	char path[4096];
	int maxval;
	FILE *f = fopen(devicePath(name, path, sizeof path), "rb");
	if (f == NULL)
		return 0;
	int ok = fscanf(f, "P6 %d %d %d", &p->width, &p->height, &maxval) == 3 && fgetc(f) != EOF
		&& p->width > 0 && p->height > 0;
	if (ok) {
		p->channels = 3;
		p->pixels = calloc(3L * p->width * p->height, 1);
		ok = fread(p->pixels, 3L * p->width, p->height, f) == (size_t)p->height;
	}
	fclose(f);
	return ok;
}

/* The glass now under a light, scaled (nearest neighbour) to width x height, times the exposure factor. */
static void captureSized(int light, int width, int height, double factor, Picture *out) {
	Picture source = { 0 };
	free(out->pixels);
	*out = (Picture){ width, height, 3, calloc(3L * width * height, 1) };
	if (!deviceFileExists("document.ppm")
			|| (!readPpm(LIGHT_FILE[light], &source) && !readPpm("document.ppm", &source))) {
		free(source.pixels);
		return; /* dark glass */
	}
	for (int y = 0; y < height; y++)
		for (int x = 0; x < width; x++)
			for (int c = 0; c < 3; c++) {
				double v = source.pixels[((long)y * source.height / height * source.width
						+ (long)x * source.width / width) * 3 + c] * factor;
				out->pixels[((long)y * width + x) * 3 + c] = v >= 255 ? 255 : (unsigned char)(v + 0.5);
			}
	free(source.pixels);
}

static void capture(int light, int resolution, double factor, Picture *out) {
	captureSized(light, pixels(GLASS_WIDTH_MM, resolution), pixels(GLASS_HEIGHT_MM, resolution), factor, out);
}

static double luminance(const Picture *p, long index) {
	const unsigned char *v = p->pixels + index * p->channels;
	return p->channels == 1 ? v[0] : 0.299 * v[0] + 0.587 * v[1] + 0.114 * v[2];
}

static Box documentBox(const Picture *p) {
	int x0 = p->width, y0 = p->height, x1 = -1, y1 = -1;
	for (int y = 0; y < p->height; y++)
		for (int x = 0; x < p->width; x++)
			if (luminance(p, (long)y * p->width + x) > 48) {
				x0 = x < x0 ? x : x0;
				x1 = x > x1 ? x : x1;
				y0 = y < y0 ? y : y0;
				y1 = y;
			}
	return x1 < 0 ? (Box){ 0, 0, 0, 0 } : (Box){ x0, y0, x1 - x0 + 1, y1 - y0 + 1 };
}

static int inBox(Box b, int x, int y) {
	return x >= b.x && y >= b.y && x < b.x + b.width && y < b.y + b.height;
}

/* The mean luminance inside (inside 1) or outside (0) the box, over 255. */
static double meanLuminance(const Picture *p, Box b, int inside) {
	double sum = 0;
	long count = 0;
	for (int y = 0; y < p->height; y++)
		for (int x = 0; x < p->width; x++)
			if (inBox(b, x, y) == inside) {
				sum += luminance(p, (long)y * p->width + x);
				count++;
			}
	return count ? sum / count / 255 : 0;
}

static int needCaptured(const char *function, int light) {
	if (light < 0 || light > 3 || captured[light].pixels == NULL)
		return failAt(FAIL, function, __LINE__, "light %d was not captured by the last scan", light);
	return OK;
}

/* ---- scanning ---- */

static char *ocrPc;

int PSA_SetExposureFactor(int light, double factor) {
	NEED_CONNECTION;
	if (light < 0 || light > 3 || !(factor > 0))
		return FAILED(FAIL, "invalid exposure factor %g for light %d", factor, light);
	exposure[light] = factor;
	return OK;
}

int PSA_IsDocumentPresent(unsigned char *pPresent) {
	NEED_CONNECTION;
	*pPresent = (unsigned char)deviceFileExists("document.ppm");
	return OK;
}

int PSA_Scan(void) {
	NEED_CONNECTION;
	if (!deviceFileExists("document.ppm"))
		return FAILED(FAIL, "no document on the glass");
	int use[4] = { scanSettings.ScanIRLight & 1, scanSettings.ScanVisibleLight & 1,
		scanSettings.ScanUvOnlyLight & 1, scanSettings.ScanUV3Light & 1 };
	for (int light = 0; light < 4; light++) {
		free(captured[light].pixels);
		captured[light].pixels = NULL;
		if (use[light]) {
			capture(light, scanSettings.Resolution, exposure[light], &captured[light]);
			capturedResolution[light] = scanSettings.Resolution;
			capturedExposure[light] = exposure[light];
		}
	}
	free(ocrPc);
	ocrPc = readDeviceFile("document.mrz", NULL);
	LOG_INFO("scan at %d dpi: infrared %d, visible %d, ultraviolet %d, UV3 %d",
			DPI[scanSettings.Resolution], use[0], use[1], use[2], use[3]);
	return OK;
}

int PSA_EstimateDocumentMotion(int light, double *pMaxAbsMovement) {
	NEED_CONNECTION;
	int result = needCaptured(__func__, light);
	if (result != OK)
		return result;
	Picture now = { 0 };
	capture(light, capturedResolution[light], capturedExposure[light], &now);
	Box a = documentBox(&captured[light]), b = documentBox(&now);
	free(now.pixels);
	if (a.width == 0 || b.width == 0)
		return FAILED(FAIL, "no document box");
	int shifts[4] = { a.x - b.x, a.y - b.y, a.x + a.width - b.x - b.width, a.y + a.height - b.y - b.height };
	int largest = 0;
	for (int i = 0; i < 4; i++)
		largest = abs(shifts[i]) > largest ? abs(shifts[i]) : largest;
	*pMaxAbsMovement = largest;
	return OK;
}

int PSA_CheckUvDullness(unsigned char *pDull) {
	NEED_CONNECTION;
	int result = needCaptured(__func__, 2);
	if (result != OK)
		return result;
	Box b = documentBox(&captured[2]);
	if (b.width == 0)
		return FAILED(FAIL, "no document box");
	*pDull = meanLuminance(&captured[2], b, 1) * 255 < 128;
	return OK;
}

int PSA_CheckB900Ink(unsigned char *pInk) {
	NEED_CONNECTION;
	int result = needCaptured(__func__, 0);
	if (result != OK)
		return result;
	Picture *p = &captured[0];
	Box b = documentBox(p);
	*pInk = 0;
	for (int y = b.y + b.height * 3 / 4; y < b.y + b.height; y++)
		for (int x = b.x; x < b.x + b.width; x++)
			if (luminance(p, (long)y * p->width + x) < 64)
				*pInk = 1;
	return OK;
}

/* ---- clipping and images ---- */

/* The part of a light's capture that a clipping keeps: 0 all, 1 the document, 2 the face. */
static int clip(const char *function, int light, int clipping, Box *region) {
	int result = needCaptured(function, light);
	if (result != OK)
		return result;
	*region = (Box){ 0, 0, captured[light].width, captured[light].height };
	if (clipping == 0)
		return OK;
	Box d = documentBox(captured[1].pixels ? &captured[1] : &captured[light]);
	if (d.width == 0)
		return failAt(FAIL, function, __LINE__, "no document found");
	*region = d;
	if (clipping == 2)
		*region = (Box){ d.x + d.width * 4 / 100, d.y + d.height * 20 / 100,
			d.width * 36 / 100 - d.width * 4 / 100, d.height * 90 / 100 - d.height * 20 / 100 };
	return OK;
}

static void put32(unsigned char *p, unsigned int v) {
	for (int i = 0; i < 4; i++)
		p[i] = (unsigned char)(v >> (8 * i));
}

static void encodeBmp(const unsigned char *rgb, int width, int height, int resolution, Buffer *out) {
	long row = (width * 3L + 3) & ~3L;
	out->size = 54 + row * height;
	out->data = calloc(out->size, 1);
	unsigned char *h = out->data;
	h[0] = 'B';
	h[1] = 'M';
	put32(h + 2, (unsigned int)out->size);
	put32(h + 10, 54);
	put32(h + 14, 40);
	put32(h + 18, width);
	put32(h + 22, height);
	h[26] = 1;
	h[28] = 24;
	put32(h + 34, (unsigned int)(row * height));
	put32(h + 38, pixelsPerMeter(resolution));
	put32(h + 42, pixelsPerMeter(resolution));
	for (int y = 0; y < height; y++)
		for (int x = 0; x < width; x++)
			for (int c = 0; c < 3; c++)
				h[54 + (height - 1 - y) * row + x * 3 + c] = rgb[((long)y * width + x) * 3 + 2 - c];
}

static void pngWrite(png_structp png, png_bytep data, png_size_t length) {
	Buffer *out = png_get_io_ptr(png);
	out->data = realloc(out->data, out->size + length);
	memcpy(out->data + out->size, data, length);
	out->size += length;
}

static void pngFlush(png_structp png) {
}

static int encodePng(const unsigned char *rgb, int width, int height, int level, Buffer *out) {
	png_structp png = png_create_write_struct(PNG_LIBPNG_VER_STRING, NULL, NULL, NULL);
	png_infop info = png_create_info_struct(png);
	if (setjmp(png_jmpbuf(png))) {
		png_destroy_write_struct(&png, &info);
		return 0;
	}
	png_set_write_fn(png, out, pngWrite, pngFlush);
	png_set_compression_level(png, level);
	png_set_IHDR(png, info, width, height, 8, PNG_COLOR_TYPE_RGB, PNG_INTERLACE_NONE,
			PNG_COMPRESSION_TYPE_DEFAULT, PNG_FILTER_TYPE_DEFAULT);
	png_write_info(png, info);
	for (int y = 0; y < height; y++)
		png_write_row(png, (png_bytep)rgb + (long)y * width * 3);
	png_write_end(png, NULL);
	png_destroy_write_struct(&png, &info);
	return 1;
}

static void encodeJpeg(const unsigned char *rgb, int width, int height, int quality, Buffer *out) {
	struct jpeg_compress_struct c;
	struct jpeg_error_mgr errors;
	unsigned long size = 0;
	c.err = jpeg_std_error(&errors);
	jpeg_create_compress(&c);
	jpeg_mem_dest(&c, &out->data, &size);
	c.image_width = width;
	c.image_height = height;
	c.input_components = 3;
	c.in_color_space = JCS_RGB;
	jpeg_set_defaults(&c);
	jpeg_set_quality(&c, quality, TRUE);
	jpeg_start_compress(&c, TRUE);
	while (c.next_scanline < c.image_height) {
		JSAMPROW row = (JSAMPROW)rgb + (long)c.next_scanline * width * 3;
		jpeg_write_scanlines(&c, &row, 1);
	}
	jpeg_finish_compress(&c);
	jpeg_destroy_compress(&c);
	out->size = (long)size;
}

enum { RAW = 1, BMP, PNG, JPEG };
static Buffer prepared;
static int preparedKind;

/* Encodes a light's clipped capture for the matching Get... call. */
static int prepare(const char *function, int kind, int light, int clipping, int parameter,
		int *pBytesPerPixel, int *pWidth, int *pHeight, long *pBufferSize) {
	Box r;
	int result = clip(function, light, clipping, &r);
	if (result != OK)
		return result;
	Picture *p = &captured[light];
	unsigned char *rgb = malloc(3L * r.width * r.height);
	for (int y = 0; y < r.height; y++)
		memcpy(rgb + 3L * y * r.width, p->pixels + 3 * ((long)(r.y + y) * p->width + r.x), 3L * r.width);
	Buffer out = { 0 };
	if (kind == RAW) {
		out = (Buffer){ rgb, 3L * r.width * r.height };
		rgb = NULL;
	} else if (kind == BMP) {
		encodeBmp(rgb, r.width, r.height, capturedResolution[light], &out);
	} else if (kind == PNG && !encodePng(rgb, r.width, r.height, parameter, &out)) {
		free(rgb);
		free(out.data);
		return failAt(FAIL, function, __LINE__, "PNG compression level %d refused", parameter);
	} else if (kind == JPEG) {
		encodeJpeg(rgb, r.width, r.height, parameter, &out);
	}
	free(rgb);
	free(prepared.data);
	prepared = out;
	preparedKind = kind;
	if (pWidth != NULL) {
		*pBytesPerPixel = 3;
		*pWidth = r.width;
		*pHeight = r.height;
	}
	*pBufferSize = out.size;
	return OK;
}

/* Copies what a Read.../Prepare... call reported, when the caller asks for just that size. */
static int copyOut(const char *function, const void *data, long size, void *buffer, long requested) {
	if (data == NULL || requested != size)
		return failAt(BAD_BUFFER_SIZE, function, __LINE__, "%ld bytes asked for, %ld ready", requested, data ? size : 0);
	memcpy(buffer, data, size);
	return OK;
}

static int getPrepared(const char *function, int kind, unsigned char *pBuffer, long size) {
	return copyOut(function, kind == preparedKind ? prepared.data : NULL, prepared.size, pBuffer, size);
}

#define PREPARE_RAW(name, clipping) \
	int name(int eSensor, int eChannelsToScan, int *pBytesPerPixel, int *pWidth, int *pHeight, long *pBufferSize) { \
		NEED_CONNECTION; \
		return prepare(__func__, RAW, eSensor, clipping, 0, pBytesPerPixel, pWidth, pHeight, pBufferSize); \
	}
#define PREPARE_BMP(name, clipping) \
	int name(int eSensor, int eChannelsToScan, long *pBufferSize) { \
		NEED_CONNECTION; \
		return prepare(__func__, BMP, eSensor, clipping, 0, NULL, NULL, NULL, pBufferSize); \
	}
#define PREPARE_CODED(name, kind, clipping) \
	int name(int eSensor, int eChannelsToScan, short parameter, long *pBufferSize) { \
		NEED_CONNECTION; \
		return prepare(__func__, kind, eSensor, clipping, parameter, NULL, NULL, NULL, pBufferSize); \
	}
#define GET_PREPARED(name, kind) \
	int name(unsigned char *pBuffer, long size) { \
		NEED_CONNECTION; \
		return getPrepared(__func__, kind, pBuffer, size); \
	}

PREPARE_RAW(PSA_PrepareRawImage, 0)
PREPARE_RAW(PSA_PrepareRawClippedDocumentImage, 1)
PREPARE_RAW(PSA_PrepareRawFacialImage, 2)
GET_PREPARED(PSA_GetRawImage, RAW)
PREPARE_BMP(PSA_PrepareBmpImage, 0)
PREPARE_BMP(PSA_PrepareBmpClippedDocumentImage, 1)
PREPARE_BMP(PSA_PrepareBmpFacialImage, 2)
GET_PREPARED(PSA_GetBmpImage, BMP)
PREPARE_CODED(PSA_PreparePngImage, PNG, 0)
PREPARE_CODED(PSA_PreparePngClippedDocumentImage, PNG, 1)
PREPARE_CODED(PSA_PreparePngFacialImage, PNG, 2)
GET_PREPARED(PSA_GetPngImage, PNG)
PREPARE_CODED(PSA_PrepareJpegImage, JPEG, 0)
PREPARE_CODED(PSA_PrepareJpegClippedDocumentImage, JPEG, 1)
PREPARE_CODED(PSA_PrepareJpegFacialImage, JPEG, 2)
GET_PREPARED(PSA_GetJpegImage, JPEG)

int PSA_GetClippedDocumentSizeMillimeters(double *pWidth, double *pHeight) {
	NEED_CONNECTION;
	int result = needCaptured(__func__, 1);
	if (result != OK)
		return result;
	Box b = documentBox(&captured[1]);
	*pWidth = b.width * 1000.0 / pixelsPerMeter(capturedResolution[1]);
	*pHeight = b.height * 1000.0 / pixelsPerMeter(capturedResolution[1]);
	return OK;
}

int PSA_GetClippedDocumentShape(int *pFrame) {
	static const double SHAPES[3][2] = { { 85.6, 54 }, { 105, 74 }, { 125, 88 } };
	double width, height;
	int result = PSA_GetClippedDocumentSizeMillimeters(&width, &height);
	if (result != OK)
		return result;
	*pFrame = width == 0 ? 0 : 9999;
	for (int i = 0; i < 3; i++) {
		double a = SHAPES[i][0], b = SHAPES[i][1];
		if ((fabs(width - a) <= 4 && fabs(height - b) <= 4) || (fabs(width - b) <= 4 && fabs(height - a) <= 4))
			*pFrame = i + 1;
	}
	return OK;
}

/* ---- ambient light and thumbnails ---- */

static double ambientArtifacts = -1;
static Picture thumbnail;

int PSA_AmbientLightAnalyze(int eSensor, int eHint) {
	NEED_CONNECTION;
	if (eSensor < 0 || eSensor > 3 || !validResolution(eHint))
		return FAILED(FAIL, "invalid light %d or resolution %d", eSensor, eHint);
	Picture now = { 0 };
	capture(eSensor, eHint, exposure[eSensor], &now);
	ambientArtifacts = meanLuminance(&now, documentBox(&now), 0);
	free(now.pixels);
	return OK;
}

int PSA_AmbientLightEstimateArtifacts(double *pArtifacts) {
	NEED_CONNECTION;
	if (ambientArtifacts < 0)
		return FAILED(FAIL, "no ambient light analyzed");
	*pArtifacts = ambientArtifacts;
	return OK;
}

int PSA_ThumbnailSetExposureFactor(double factor) {
	NEED_CONNECTION;
	if (!(factor > 0))
		return FAILED(FAIL, "invalid exposure factor %g", factor);
	thumbnailExposure = factor;
	return OK;
}

int PSA_ThumbnailRequest(int *pWidth, int *pHeight, long *pBufferSize) {
	NEED_CONNECTION;
	Picture now = { 0 };
	captureSized(1, pixels(GLASS_WIDTH_MM, 2) / 8, pixels(GLASS_HEIGHT_MM, 2) / 8, 1, &now);
	free(thumbnail.pixels);
	thumbnail = (Picture){ now.width, now.height, 1, malloc((long)now.width * now.height) };
	for (long i = 0; i < (long)now.width * now.height; i++) {
		double v = luminance(&now, i) * thumbnailExposure;
		thumbnail.pixels[i] = v >= 255 ? 255 : (unsigned char)(v + 0.5);
	}
	free(now.pixels);
	*pWidth = thumbnail.width;
	*pHeight = thumbnail.height;
	*pBufferSize = (long)thumbnail.width * thumbnail.height;
	return OK;
}

int PSA_ThumbnailGetImage(unsigned char *pBuffer, long size) {
	NEED_CONNECTION;
	return copyOut(__func__, thumbnail.pixels, (long)thumbnail.width * thumbnail.height, pBuffer, size);
}

int PSA_ThumbnailGetResolutionInfo(int *pPixelPerMeterX, int *pPixelPerMeterY, int *pImageWidth, int *pImageHeight) {
	NEED_CONNECTION;
	*pPixelPerMeterX = *pPixelPerMeterY = pixelsPerMeter(2) / 8;
	*pImageWidth = pixels(GLASS_WIDTH_MM, 2) / 8;
	*pImageHeight = pixels(GLASS_HEIGHT_MM, 2) / 8;
	return OK;
}

int PSA_ThumbnailAmbientEstimateArtifacts(double *pArtifacts) {
	NEED_CONNECTION;
	if (thumbnail.pixels == NULL)
		return FAILED(FAIL, "no thumbnail requested");
	*pArtifacts = meanLuminance(&thumbnail, documentBox(&thumbnail), 0);
	return OK;
}

/* ---- OCR, barcode, MSR ---- */

static char *ocrDevice;
static unsigned short *barcode, *card;
static long barcodeChars, cardChars;

/* Reports an MRZ's text: type 4 (MRZ) and its size with the terminating zero, or 0 and 0. */
static void reportOcr(const char *text, int *pType, long *pSize) {
	int found = text != NULL && *text != 0;
	*pType = found ? 4 : 0;
	*pSize = found ? (long)strlen(text) + 1 : 0;
}

int PSA_ReadOcrDevice(int *pType, long *pTextOutputSize) {
	NEED_CONNECTION;
	free(ocrDevice);
	ocrDevice = readDeviceFile("document.mrz", NULL);
	reportOcr(ocrDevice, pType, pTextOutputSize);
	return OK;
}

int PSA_GetOcrOutputDevice(char *pTextOutput, long size) {
	NEED_CONNECTION;
	return copyOut(__func__, ocrDevice, ocrDevice ? (long)strlen(ocrDevice) + 1 : 0, pTextOutput, size);
}

int PSA_ReadOcrPc(int *pType, long *pTextOutputSize) {
	NEED_CONNECTION;
	reportOcr(ocrPc, pType, pTextOutputSize);
	return OK;
}

int PSA_GetOcrOutputPc(char *pTextOutput, long size) {
	NEED_CONNECTION;
	return copyOut(__func__, ocrPc, ocrPc ? (long)strlen(ocrPc) + 1 : 0, pTextOutput, size);
}

/* UTF-8 text as UTF-16 wide characters, no terminator. */
static unsigned short *wide(const char *text, long *count) {
	const unsigned char *s = (const unsigned char *)text;
	unsigned short *out = malloc((strlen(text) + 1) * 2 * sizeof *out);
	long n = 0;
	while (*s) {
		unsigned int c = *s++;
		int more = c >= 0xF0 ? 3 : c >= 0xE0 ? 2 : c >= 0xC0 ? 1 : 0;
		if (more)
			c &= 0x3F >> more;
		while (more-- > 0 && (*s & 0xC0) == 0x80)
			c = (c << 6) | (*s++ & 0x3F);
		if (c >= 0x10000) {
			out[n++] = (unsigned short)(0xD800 | ((c - 0x10000) >> 10));
			out[n++] = (unsigned short)(0xDC00 | ((c - 0x10000) & 0x3FF));
		} else {
			out[n++] = (unsigned short)c;
		}
	}
	*count = n;
	return out;
}

/* Keeps a device file's text as wide characters; 0 when there is none. */
static int keepWide(const char *name, unsigned short **kept, long *count) {
	char *text = readDeviceFile(name, NULL);
	if (text == NULL)
		return 0;
	free(*kept);
	*kept = wide(text, count);
	free(text);
	return 1;
}

static void reportWide(int found, long count, unsigned char *pFound, int *pLength, long *pSize) {
	*pFound = found && count > 0;
	*pLength = *pFound ? (int)count : 0;
	*pSize = *pFound ? count : 0;
}

int PSA_ReadBarcode(unsigned char *pFound, int *pLengthInChars, long *pSizeInWChar) {
	NEED_CONNECTION;
	int found = keepWide("document.barcode", &barcode, &barcodeChars);
	reportWide(found, barcodeChars, pFound, pLengthInChars, pSizeInWChar);
	return OK;
}

int PSA_GetBarcodeOutput(unsigned char *pBarcode, long size) {
	NEED_CONNECTION;
	return copyOut(__func__, barcode, barcodeChars * 2, pBarcode, size * 2);
}

/* Takes a card being swiped: its track data becomes the last card's, and card.msr goes. */
static int takeCard(void) {
	char path[4096];
	pthread_mutex_lock(&lock);
	int taken = keepWide("card.msr", &card, &cardChars);
	if (taken)
		unlink(devicePath("card.msr", path, sizeof path));
	pthread_mutex_unlock(&lock);
	return taken;
}

int PSA_ReadMsr(unsigned char *pFound, int *pLengthInChars, long *pSizeInWChar) {
	NEED_CONNECTION;
	takeCard();
	reportWide(card != NULL, cardChars, pFound, pLengthInChars, pSizeInWChar);
	return OK;
}

int PSA_GetMsrOutput(unsigned char *pMsrData, long size) {
	NEED_CONNECTION;
	return copyOut(__func__, card, cardChars * 2, pMsrData, size * 2);
}

/* ---- display ---- */

typedef struct StoredImage {
	int number, dimensions, length;
	unsigned char *data;
	struct StoredImage *next;
} StoredImage;
static StoredImage *storedImages;

static StoredImage **findImage(int number, int dimensions) {
	StoredImage **p = &storedImages;
	while (*p != NULL && ((*p)->number != number || (*p)->dimensions != dimensions))
		p = &(*p)->next;
	return p;
}

static void dropImage(StoredImage **p) {
	StoredImage *gone = *p;
	*p = gone->next;
	free(gone->data);
	free(gone);
}

/* Shows an image (rows of 320 RGB pixels) and a text, where given, in display.ppm and display.txt. */
static void showOnDisplay(const unsigned char *image, int length, const char *text) {
	char path[4096];
	FILE *f;
	if (image != NULL && (f = fopen(devicePath("display.ppm", path, sizeof path), "wb")) != NULL) {
		fprintf(f, "P6\n320 %d\n255\n", length / 960);
		fwrite(image, 960, length / 960, f);
		fclose(f);
	}
	if (text != NULL && (f = fopen(devicePath("display.txt", path, sizeof path), "wb")) != NULL) {
		fputs(text, f);
		fclose(f);
	}
	LOG_INFO("display: %d image bytes, text '%s'", image ? length : 0, text ? text : "");
}

static void clearDisplay(void) {
	char path[4096];
	while (storedImages != NULL)
		dropImage(&storedImages);
	unlink(devicePath("display.ppm", path, sizeof path));
	unlink(devicePath("display.txt", path, sizeof path));
}

int PSA_GetDisplayDimensions(int *pWidth, int *pHeight) {
	NEED_CONNECTION;
	*pWidth = 320;
	*pHeight = 240;
	return OK;
}

int PSA_SetDisplayText(const char *pText) {
	NEED_CONNECTION;
	showOnDisplay(NULL, 0, pText);
	return OK;
}

int PSA_StoreDisplayImage(int imageNumber, int dimensions, const unsigned char *pImage, int bytesPerImage, int ignored) {
	NEED_CONNECTION;
	StoredImage **p = findImage(imageNumber, dimensions);
	if (*p != NULL)
		dropImage(p);
	StoredImage *image = calloc(1, sizeof *image);
	*image = (StoredImage){ imageNumber, dimensions, 0, NULL, storedImages };
	storeBytes(&image->data, &image->length, pImage, bytesPerImage);
	storedImages = image;
	LOG_INFO("display: %d image bytes stored as %d/%d", bytesPerImage, imageNumber, dimensions);
	return OK;
}

int PSA_ClearDisplayImage(int imageNumber, int dimensions) {
	NEED_CONNECTION;
	StoredImage **p = findImage(imageNumber, dimensions);
	if (*p != NULL)
		dropImage(p);
	return OK;
}

int PSA_ShowDisplayImageAndText(int imageNumber, int dimensions, const char *pMessage) {
	NEED_CONNECTION;
	StoredImage *image = *findImage(imageNumber, dimensions);
	if (image == NULL)
		return FAILED(FAIL, "no image stored as %d/%d", imageNumber, dimensions);
	showOnDisplay(image->data, image->length, pMessage);
	return OK;
}

int PSA_ShowDisplayImage(int imageNumber, int dimensions) {
	return PSA_ShowDisplayImageAndText(imageNumber, dimensions, NULL);
}

int PSA_ShowDisplayImageNoStore(const unsigned char *pImage, int bytesPerImage, int dimensions) {
	NEED_CONNECTION;
	showOnDisplay(pImage, bytesPerImage, NULL);
	return OK;
}

int PSA_ShowDisplayImageNoStoreAndText(const unsigned char *pImage, int dimensions, int bytesPerImage, const char *pMessage) {
	NEED_CONNECTION;
	showOnDisplay(pImage, bytesPerImage, pMessage);
	return OK;
}

/* ---- events ---- */

typedef void (*TOnDevicePlug)(unsigned char plugged);
typedef void (*TOnDocumentInsert)(int *status);
typedef void (*TOnEvent)(void);
typedef void (*TOnTouchDisplay)(int touchType, float x, float y);

static TOnDevicePlug onDevicePlug;
static TOnDocumentInsert onDocumentInsert;
static TOnEvent onDocumentRemove, onOcr, onBarcode, onMsr;
static TOnTouchDisplay onTouchDisplay;
static volatile int stopping;

/* Watches the device folder about every 50 ms and calls the installed callbacks with no lock held. */
static void *poll(void *unused) {
	int wasPlugged = plugged(), hadDocument = deviceFileExists("document.ppm");
	while (!stopping) {
		struct timespec pause = { 0, 50 * 1000 * 1000 };
		nanosleep(&pause, NULL);
		int isPlugged = plugged();
		pthread_mutex_lock(&lock);
		if (!isPlugged)
			connected = 0;
		int isConnected = connected;
		pthread_mutex_unlock(&lock);
		TOnDevicePlug plug = onDevicePlug;
		if (isPlugged != wasPlugged && plug != NULL && !stopping)
			plug((unsigned char)isPlugged);
		wasPlugged = isPlugged;
		int hasDocument = deviceFileExists("document.ppm"), documentWent = hadDocument && !hasDocument;
		int documentCame = hasDocument && !hadDocument;
		hadDocument = hasDocument;
		if (!isConnected || stopping)
			continue;

		TOnDocumentInsert insert = onDocumentInsert;
		TOnEvent remove = onDocumentRemove, ocr = onOcr, barcodeFound = onBarcode, msr = onMsr;
		if (documentCame) {
			int status = 1;
			if (insert != NULL)
				insert(&status);
			if (ocr != NULL && deviceFileExists("document.mrz"))
				ocr();
			if (barcodeFound != NULL && deviceFileExists("document.barcode"))
				barcodeFound();
		}
		if (documentWent && remove != NULL)
			remove();

		if (takeCard() && msr != NULL)
			msr();

		char *touch = readDeviceFile("touch", NULL), path[4096];
		int type;
		float x, y;
		TOnTouchDisplay touched = onTouchDisplay;
		if (touch != NULL) {
			unlink(devicePath("touch", path, sizeof path));
			if (sscanf(touch, "%d %f %f", &type, &x, &y) == 3 && touched != NULL)
				touched(type, x, y);
			free(touch);
		}
	}
	return NULL;
}

static void startThread(void) {
	pthread_t thread;
	if (pthread_create(&thread, NULL, poll, NULL) == 0)
		pthread_detach(thread);
}

static void startPolling(void) {
	static pthread_once_t once = PTHREAD_ONCE_INIT;
	pthread_once(&once, startThread);
}

/* no callbacks once the process is ending */
__attribute__((destructor)) static void stop(void) {
	stopping = 1;
}

#define SETUP_CALLBACK(name, type, target) \
	void name(type f) { \
		target = f; \
		startPolling(); \
	}

SETUP_CALLBACK(PSA_SetupOnDevicePlugCallback, TOnDevicePlug, onDevicePlug)
SETUP_CALLBACK(PSA_SetupOnDocumentCallback, TOnDocumentInsert, onDocumentInsert)
SETUP_CALLBACK(PSA_SetupOnDocumentRemoveCallback, TOnEvent, onDocumentRemove)
SETUP_CALLBACK(PSA_SetupOnOcrCallback, TOnEvent, onOcr)
SETUP_CALLBACK(PSA_SetupOnBarcodeCallback, TOnEvent, onBarcode)
SETUP_CALLBACK(PSA_SetupOnMsrCallback, TOnEvent, onMsr)
SETUP_CALLBACK(PSA_SetupOnTouchDisplayCallback, TOnTouchDisplay, onTouchDisplay)
