/*
 * Stand-in for the app market server, used by the tests and the host run: the market's state
 * and the answer to each business request. It starts from the small data set in stubs/data/
 * (catalogs, apps, users, feedbacks, the latest release) and keeps what requests change
 * (downloads, feedbacks) in memory. Every answer is computed from that state and the request.
 */
package com.cyveno.stubs.market;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

final class Market {
	/** The key the client's Encrypt uses by default: its UTF-8 bytes cut or zero-padded to 16. */
	private static final String TOKEN_KEY = "cyveno.market.key";

	private final File dir;
	private final Properties release = new Properties();
	private final List<Map<String, String>> catalogs;
	private final List<Map<String, String>> apps;
	private final List<Map<String, String>> users;
	private final List<Map<String, String>> feedbacks;
	private final List<String> marketFeedbacks = new ArrayList<>();
	private final Random random = new Random();
	private int lastFeedbackId;

	/** Reads the data set from dir/data; the served files are in dir/files. */
	Market(File dir) throws IOException {
		this.dir = dir;
		catalogs = table("catalogs.tsv");
		apps = table("apps.tsv");
		users = table("users.tsv");
		feedbacks = table("feedbacks.tsv");
		try (Reader in = Files.newBufferedReader(new File(dir, "data/market.properties").toPath(), UTF_8)) {
			release.load(in);
		}
		for (Map<String, String> f : feedbacks) {
			LocalDateTime time = LocalDateTime.parse(f.get("submitTime").replace(' ', 'T'));
			f.put("submitTime", "" + time.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
			lastFeedbackId = Math.max(lastFeedbackId, num(f.get("id")));
		}
	}

	/** A TSV file: '#' lines are comments, the first other line names the columns. */
	private List<Map<String, String>> table(String name) throws IOException {
		List<String> lines = Files.readAllLines(new File(dir, "data/" + name).toPath(), UTF_8);
		lines.removeIf(line -> line.isEmpty() || line.startsWith("#"));
		String[] columns = lines.remove(0).split("\t");
		List<Map<String, String>> rows = new ArrayList<>();
		for (String line : lines) {
			String[] cells = line.split("\t", -1);
			Map<String, String> row = new HashMap<>();
			for (int i = 0; i < columns.length; i++) {
				row.put(columns[i], i < cells.length ? cells[i] : "");
			}
			rows.add(row);
		}
		return rows;
	}

	/** The answer to a request on core/android/market/ + endpoint, with its form fields. */
	synchronized Json answer(String endpoint, Map<String, String> p) {
		Map<String, String> app = find(apps, "id", p.get("appId"));
		switch (endpoint) {
		case "login":
			return login(p.get("userName"), p.get("userPassword"));
		case "upgrade":
			return upgrade(num(p.get("versionCode")));
		case "home/initdata":
			return ok(Json.obj("mostNewApps", appList(newest(a -> true)), "installedApps",
					appList(newest(installed(p.get("installedPackageNames"))))));
		case "classify/initdata":
			List<Json> list = new ArrayList<>();
			for (Map<String, String> c : catalogs) {
				list.add(Json.obj("id", num(c.get("id")), "title", c.get("title"), "memo", c.get("memo"),
						"showOrder", num(c.get("showOrder"))));
			}
			return ok(Json.arr(list));
		case "app/query/bycatalog":
			return data(newest(a -> num(a.get("catalog")) == num(p.get("catalogId"))));
		case "topn/query/mostnew":
			return data(newest(a -> true));
		case "topn/query/mosthot":
			List<Map<String, String>> hot = newest(a -> true);
			hot.sort(Comparator.comparingInt((Map<String, String> a) -> -num(a.get("downCount"))));
			return data(hot);
		case "search/applist":
			String word = p.getOrDefault("keyword", "").trim().toLowerCase(Locale.ROOT);
			return data(newest(a -> (a.get("name") + "\n" + a.get("shortmemo") + "\n" + a.get("memo"))
					.toLowerCase(Locale.ROOT).contains(word)));
		case "app/query/installed":
			return data(newest(installed(p.get("installedPackageNames"))));
		case "app/query/detail":
			return app == null ? fail("应用不存在") : ok(appJson(app));
		case "app/query/feedbacks":
			return app == null ? fail("应用不存在") : ok(Json.obj("data", feedbackList(app)));
		case "app/submit/feedback":
			return submitFeedback(find(apps, "id", p.get("app.id")), p);
		case "app/download":
			if (app == null) {
				return fail("应用不存在");
			}
			app.put("downCount", "" + (num(app.get("downCount")) + 1));
			return ok(Json.obj());
		case "app/laucher":
			return app == null ? fail("应用不存在")
					: ok(Json.obj("authCode", app.get("authCode"), "apiKey", app.get("apiKey")));
		case "submit/feedback":
			String text = p.getOrDefault("feedback", "").trim();
			if (text.isEmpty()) {
				return fail("反馈内容不能为空");
			}
			marketFeedbacks.add(p.getOrDefault("gid", "") + "\t" + text);
			return ok(Json.obj());
		default:
			return fail("未知的请求：" + endpoint);
		}
	}

	static Json ok(Object retdata) {
		return Json.obj("retcode", 0, "retdata", retdata);
	}

	static Json fail(String message) {
		return Json.obj("retcode", 1, "retmsg", message);
	}

	private Json login(String userName, String password) {
		Map<String, String> user = find(users, "userName", userName);
		if (user == null || !user.get("password").equals(password)) {
			return fail("用户名或密码错误");
		}
		String token = user.get("gid") + "," + System.currentTimeMillis() + "," + random.nextInt(Integer.MAX_VALUE);
		List<Object> fields = new ArrayList<>();
		for (String key : Arrays.asList("gid", "name", "code", "deptCode", "deptName", "deptShortName", "email",
				"mobile", "role", "job", "jobTitle")) {
			fields.add(key);
			fields.add(user.get(key));
		}
		fields.add("token");
		fields.add(encrypt(token));
		return ok(Json.obj(fields.toArray()));
	}

	private Json upgrade(int clientVersionCode) {
		int latest = num(release.getProperty("versionCode"));
		if (clientVersionCode >= latest) {
			return Json.obj("retcode", -2, "retmsg", "已是最新版本");
		}
		String apk = release.getProperty("apk");
		return ok(Json.obj("versionCode", latest, "forceUpgrade", num(release.getProperty("forceUpgrade")),
				"downloadUrl", fileUrl(apk), "upgradeInfo", release.getProperty("upgradeInfo"),
				"versionTitle", release.getProperty("versionTitle"), "fileSize", file(apk).length()));
	}

	private Json submitFeedback(Map<String, String> app, Map<String, String> p) {
		String info = p.getOrDefault("feedinfo", "").trim();
		int level = num(p.get("feedLevel"));
		if (app == null || info.isEmpty() || level < 1 || level > 5) {
			return fail("评论提交失败");
		}
		Map<String, String> f = new HashMap<>();
		f.put("id", "" + ++lastFeedbackId);
		f.put("appId", app.get("id"));
		f.put("feedGid", p.getOrDefault("feedGid", ""));
		f.put("feedName", p.getOrDefault("feedName", ""));
		f.put("feedinfo", info);
		f.put("feedLevel", "" + level);
		f.put("submitTime", "" + System.currentTimeMillis());
		feedbacks.add(f);
		return ok(Json.obj());
	}

	/** The app's feedbacks, newest first. */
	private List<Json> feedbackList(Map<String, String> app) {
		return feedbacks.stream().filter(f -> f.get("appId").equals(app.get("id")))
				.sorted(Comparator.comparingLong((Map<String, String> f) -> -Long.parseLong(f.get("submitTime")))
						.thenComparingInt(f -> -num(f.get("id"))))
				.map(f -> Json.obj("id", num(f.get("id")), "feedGid", f.get("feedGid"), "feedName", f.get("feedName"),
						"feedinfo", f.get("feedinfo"), "feedLevel", num(f.get("feedLevel")),
						"submitTime", Long.parseLong(f.get("submitTime"))))
				.collect(Collectors.toList());
	}

	/** The rounded average of the app's feedback levels; the data set's level while it has none. */
	private int avgLevel(Map<String, String> app) {
		int sum = 0;
		int count = 0;
		for (Map<String, String> f : feedbacks) {
			if (f.get("appId").equals(app.get("id"))) {
				sum += num(f.get("feedLevel"));
				count++;
			}
		}
		return count == 0 ? num(app.get("avgLevel")) : (int) Math.round((double) sum / count);
	}

	private Json appJson(Map<String, String> a) {
		Map<String, String> catalog = find(catalogs, "id", a.get("catalog"));
		return Json.obj("id", num(a.get("id")), "name", a.get("name"), "shortmemo", a.get("shortmemo"),
				"appdev", a.get("appdev"), "avgLevel", avgLevel(a), "downCount", num(a.get("downCount")),
				"catalog", catalog == null ? null : Json.obj("id", num(catalog.get("id")), "title", catalog.get("title")),
				"extension", Json.obj("icon", fileUrl(a.get("icon")), "screenshot1", fileUrl(a.get("screenshot1")),
						"screenshot2", fileUrl(a.get("screenshot2")), "memo", a.get("memo"),
						"fileSize", file(a.get("apk")).length(), "runRequire", a.get("runRequire"),
						"downUrl", fileUrl(a.get("apk")), "packageName", a.get("packageName"),
						"versionName", a.get("versionName"), "versionCode", num(a.get("versionCode"))));
	}

	private List<Json> appList(List<Map<String, String>> list) {
		return list.stream().map(this::appJson).collect(Collectors.toList());
	}

	private Json data(List<Map<String, String>> list) {
		return ok(Json.obj("data", appList(list)));
	}

	/** The apps that pass the test, newest published first. */
	private List<Map<String, String>> newest(Predicate<Map<String, String>> test) {
		return apps.stream().filter(test)
				.sorted(Comparator.comparing((Map<String, String> a) -> a.get("publishDate")).reversed()
						.thenComparingInt(a -> -num(a.get("id"))))
				.collect(Collectors.toList());
	}

	/** A test for apps whose package is in a comma-separated list. */
	private static Predicate<Map<String, String>> installed(String packageNames) {
		Set<String> names = new HashSet<>();
		for (String name : (packageNames == null ? "" : packageNames).split(",")) {
			names.add(name.trim());
		}
		return a -> names.contains(a.get("packageName"));
	}

	private static Map<String, String> find(List<Map<String, String>> rows, String key, String value) {
		String wanted = value == null ? null : value.trim();
		return rows.stream().filter(r -> r.get(key).equals(wanted)).findFirst().orElse(null);
	}

	private File file(String name) {
		return new File(dir, "files/" + name);
	}

	private String fileUrl(String name) {
		return release.getProperty("filesUrl") + name;
	}

	/** The number in s, or -1 when there is none. */
	static int num(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (RuntimeException e) {
			return -1;
		}
	}

	/** AES/ECB/PKCS5Padding with the client's default key, as standard Base64 on one line. */
	static String encrypt(String plain) {
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			byte[] key = Arrays.copyOf(TOKEN_KEY.getBytes(UTF_8), 16);
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
			return Base64.getEncoder().encodeToString(cipher.doFinal(plain.getBytes(UTF_8)));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
