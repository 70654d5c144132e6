/*
 * Stand-in for the maker's PageScanAPI.dll and the scanner it drives, for the tests and the example only
 * (the main jar does not contain it). The device is the folder that PAGESCAN_DEVICE names; the contract is
 * ../shared/STANDIN.md and the declarations in PageScanApiNative.java.
 */
#include <errno.h>
#include <math.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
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
static const TPSAScanSettingsEx START_SETTINGS = { 1, 1, 0, 1, 2, 0 };

static TPSAScanSettingsEx scanSettings = { 1, 1, 0, 1, 2, 0 };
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
	scanSettings = START_SETTINGS;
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
	strncpy(pInfo->CompileDate, __DATE__, sizeof pInfo->CompileDate - 1);
	strncpy(pInfo->CompileTime, __TIME__, sizeof pInfo->CompileTime - 1);
	pInfo->Version = 1;
	return OK;
}

const char *PSA_GetDllVersion(void) {
	return "1.0.0";
}

int PSA_GetSystemInfo(TPSADeviceInfo *pInfo) {
	NEED_CONNECTION;
	memset(pInfo, 0, sizeof *pInfo);
	strncpy(pInfo->CompileDate, __DATE__, sizeof pInfo->CompileDate - 1);
	strncpy(pInfo->CompileTime, __TIME__, sizeof pInfo->CompileTime - 1);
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

/* ids 1 to 4 are the library's own; the others need the device */
static int reachable(int id) {
	return (id >= 1 && id <= 4) || isConnected();
}

unsigned char PSA_HasPropertyString(int id) {
	return propertyString(id) != NULL && reachable(id);
}

int PSA_GetPropertyStringSize(int id, int *pSize) {
	if (!reachable(id))
		return FAILED(NOT_CONNECTED, "device not connected");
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
		return FAILED(NOT_CONNECTED, "device not connected");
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
		return FAILED(NOT_CONNECTED, "device not connected");
	if (!propertyUInt(id, pValue))
		return FAILED(FAIL, "no unsigned property 0x%X", id);
	return OK;
}

unsigned char PSA_HasPropertyDouble(int id) {
	return 0;
}

int PSA_GetPropertyDouble(int id, double *pValue) {
	if (!reachable(id))
		return FAILED(NOT_CONNECTED, "device not connected");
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
	LOG_INFO("firmware: %ld bytes of Intel HEX, %d", length, timeoutMs);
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

/* ---- display ---- */

static void clearDisplay(void) {
}

/* ---- events ---- */

static void startPolling(void) {
}
