// A small stand-in for the app's back-end API, for local runs and tests.
// JDK only; all state lives in memory, is seeded at construction and is lost on stop.
// Run: java stubs/server/stub/StubServer.java [port]   (default port 8910)
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class StubServer {
    static {
        System.setProperty("java.awt.headless", "true");
    }

    static final long PROCESS_MILLIS = 15_000;
    static final Locale ID = new Locale("id", "ID");
    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd MMM yyyy HH:mm", ID).withZone(ZoneId.systemDefault());
    static final Set<String> DIRECT_BANKS = Set.of("bank_bca", "bank_bri", "bank_bni", "bank_mandiri", "bank_muamalat", "bank_danamon", "bank_jatim");
    static final String SESSION_ENDED = "Sesi berakhir, silakan masuk kembali";

    static final class User {
        final int id;
        final String username, password, name, email, phone, otp;
        long balance;
        String pendingOtp, ktp;

        User(int id, String username, String password, String name, String email, String phone, String otp, long balance, String ktp) {
            this.id = id; this.username = username; this.password = password; this.name = name; this.email = email;
            this.phone = phone; this.otp = otp; this.balance = balance; this.ktp = ktp;
        }
    }

    record Voucher(int id, String code, String name, int price, String productId, int providerId, String provider, int weight) {}

    record Channel(String code, String name, boolean enabled, String account) {}

    static final class Testimonial {
        int id, trxId;
        String username, name, phone, message;
        long time;
        boolean published = true;
    }

    static final class Trx {
        int id;
        String user, payment, phone, customerId = "", state, sn = "", info;
        Voucher voucher;
        long amount, created, expires, processSince;
        final Map<String, Object> extra = new LinkedHashMap<>();
        Testimonial testimonial;
    }

    public final List<Map<String, Object>> feedbacks = Collections.synchronizedList(new ArrayList<>());
    public final List<Map<String, Object>> orders = Collections.synchronizedList(new ArrayList<>());
    public volatile byte[] ktpImage;
    /** The terms content that the tos reply and page hold; tests may set it empty or null. */
    public volatile String tosContent;

    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, String> sessions = new HashMap<>();
    final Map<String, String[]> products = new LinkedHashMap<>();
    final Map<String, Channel> channels = new LinkedHashMap<>();
    final Map<Integer, Voucher> vouchers = new LinkedHashMap<>();
    final Map<Integer, Trx> transactions = new LinkedHashMap<>();
    final List<Testimonial> testimonials = new ArrayList<>();
    final Map<String, String[]> captchas = new HashMap<>();
    final SecureRandom random = new SecureRandom();
    final HttpServer server;
    final ExecutorService executor = Executors.newFixedThreadPool(8);
    final String base;
    int nextTrxId = 1001;

    public StubServer(int port) {
        try {
            server = HttpServer.create(new InetSocketAddress(port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        base = "http://localhost:" + server.getAddress().getPort() + "/";
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        tosContent = tosHtml();
        seed();
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public synchronized String tokenFor(String username) {
        if (!users.containsKey(username)) throw new IllegalArgumentException("unknown user " + username);
        return newSession(username);
    }

    public synchronized String status(int trxId) {
        Trx t = transactions.get(trxId);
        return t == null ? null : statusText(settle(t));
    }

    public synchronized Map<String, Object> transaction(int trxId) {
        Trx t = transactions.get(trxId);
        return t == null ? null : trxJson(settle(t));
    }

    public synchronized String captchaCode(String captchaId) {
        String[] c = captchas.get(captchaId);
        return c == null ? null : c[0];
    }

    public synchronized String pendingOtp(String username) {
        User u = users.get(username);
        return u == null ? null : u.pendingOtp;
    }

    public synchronized String ktpStatus(String username) {
        User u = users.get(username);
        return u == null ? null : u.ktp;
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8910;
        StubServer s = new StubServer(port);
        s.start();
        System.out.println("Stub server on http://localhost:" + s.port() + "/");
        System.out.println("Users: budi / rahasia123 (no OTP), dewi / dewi12345 (OTP by WhatsApp), rina / rina12345 (OTP by email)");
    }

    // ---- seed data ----

    void seed() {
        users.put("budi", new User(1, "budi", "rahasia123", "Budi Santoso", "budi@example.com", "081234561234", null, 250_000, "none"));
        users.put("dewi", new User(2, "dewi", "dewi12345", "Dewi Lestari", "dewi@example.com", "081298767890", "WhatsApp", 75_000, "none"));
        users.put("rina", new User(3, "rina", "rina12345", "Rina Wulandari", "rina@example.com", "085711112222", "email", 1_000_000, "verified"));

        products.put("pulsa", new String[]{"Pulsa", null});
        products.put("paket_data", new String[]{"Paket Data", null});
        products.put("token_pln", new String[]{"Token PLN", "No. Meter / ID Pelanggan"});
        products.put("pln_pascabayar", new String[]{"PLN Pascabayar", "ID Pelanggan"});
        products.put("voucher_game", new String[]{"Voucher Game", "User ID"});
        products.put("fisik", new String[]{"Produk Fisik", null});

        channels.put("bank_bca", new Channel("bank_bca", "Bank BCA", true, "8610123456"));
        channels.put("bank_mandiri", new Channel("bank_mandiri", "Bank Mandiri", true, "1370012345678"));
        channels.put("bank_bri2", new Channel("bank_bri2", "Bank BRI", true, "034101000123456"));
        channels.put("bank_bni", new Channel("bank_bni", "Bank BNI", false, "0123456789"));
        channels.put("qris", new Channel("qris", "QRIS", true, null));
        channels.put("balance", new Channel("balance", "Saldo", true, null));

        int id = 1;
        for (int p : new int[]{5, 10, 25, 50, 100}) addVoucher(id++, "S" + p, "Telkomsel " + p + ".000", p * 1000 + 1500, "pulsa", 1, "Telkomsel", 0);
        for (int p : new int[]{10, 25, 50}) addVoucher(id++, "X" + p, "XL " + p + ".000", p * 1000 + 1200, "pulsa", 2, "XL", 0);
        for (int p : new int[]{10, 25, 50}) addVoucher(id++, "I" + p, "Indosat " + p + ".000", p * 1000 + 1300, "pulsa", 3, "Indosat", 0);
        addVoucher(id++, "TD2", "Telkomsel Data 2 GB / 30 hari", 27_000, "paket_data", 1, "Telkomsel", 0);
        addVoucher(id++, "TD8", "Telkomsel Data 8 GB / 30 hari", 68_000, "paket_data", 1, "Telkomsel", 0);
        addVoucher(id++, "XD3", "XL Data 3 GB / 30 hari", 25_000, "paket_data", 2, "XL", 0);
        addVoucher(id++, "XD10", "XL Data 10 GB / 30 hari", 59_000, "paket_data", 2, "XL", 0);
        addVoucher(id++, "ID5", "Indosat Data 5 GB / 30 hari", 35_000, "paket_data", 3, "Indosat", 0);
        for (int p : new int[]{20, 50, 100, 200}) addVoucher(id++, "PLN" + p, "Token PLN " + p + ".000", p * 1000 + 2000, "token_pln", 4, "PLN", 0);
        addVoucher(id++, "CEKPLN", "Cek Tagihan PLN", 0, "pln_pascabayar", 4, "PLN", 0);
        addVoucher(id++, "PLNPASCA", "Bayar Tagihan PLN", 2_500, "pln_pascabayar", 4, "PLN", 0);
        for (int d : new int[]{86, 172, 344}) addVoucher(id++, "ML" + d, "Mobile Legends " + d + " Diamonds", d * 290, "voucher_game", 5, "Mobile Legends", 0);
        addVoucher(id++, "FF100", "Free Fire 100 Diamonds", 15_500, "voucher_game", 6, "Free Fire", 0);
        addVoucher(id++, "PERDANA", "Kartu Perdana Telkomsel", 15_000, "fisik", 7, "Toko Aksesoris", 50);
        addVoucher(id, "PB10K", "Power Bank 10000 mAh", 125_000, "fisik", 7, "Toko Aksesoris", 300);
        Voucher legacy = new Voucher(99, "LAMA10", "Voucher Lama 10.000", 11_000, "produk_lama", 8, "Lama", 0);

        long now = System.currentTimeMillis(), hour = 3_600_000, day = 24 * hour;
        Trx t = trx("budi", 2, "bank_bca", "081234561234", "success", now - 5 * day);
        t.sn = "0041002299887766";
        t = trx("budi", 27, "balance", "081234561234", "success", now - 4 * day);
        t.amount += 18_000;
        t.extra.put("shipping", map(
                "from", map("province_id", 9, "province", "Jawa Barat", "city_id", 23, "city", "Kota Bandung"),
                "to", map("name", "Budi Santoso", "phone", "081234561234", "province_id", 6, "province", "DKI Jakarta",
                        "city_id", 152, "city", "Jakarta Selatan", "postal_code", "12160", "address", "Jl. Melati No. 7, Kebayoran Baru"),
                "courier", map("id", "jne", "name", "JNE REG", "cost", "18000", "etd", "2-3"),
                "awb_number", "JNE0123456789", "delivery_status", "on_process"));
        t = trx("budi", 23, "bank_mandiri", "081234561234", "success", now - 3 * day);
        t.customerId = "12345678 (2001)";
        t.sn = "ML-86-77120";
        t.extra.put("content_details", List.of(List.of("User ID", "12345678"), List.of("Server", "2001"), List.of("Nickname", "BudiGaming")));
        t = trx("budi", 18, "bank_bca", "081234561234", "success", now - 2 * day);
        t.customerId = "14234567890";
        t.sn = "1234-5678-9012-3456-7890";
        t.extra.put("receipt", map("date", DATE.format(Instant.ofEpochMilli(t.created)), "title", "STRUK PEMBELIAN TOKEN PLN",
                "subtitle", "Konter Contoh - Bandung",
                "body", List.of(List.of("No. Meter", t.customerId), List.of("Nama", "BUDI SANTOSO"), List.of("Tarif/Daya", "R1/1300 VA"),
                        List.of("Nominal", rupiah(50_000)), List.of("Jumlah kWh", "34,6")),
                "sn", List.of("Token", t.sn), "footer", "Simpan struk ini sebagai bukti pembayaran yang sah"));
        Testimonial own = testimonial("budi", "Budi Santoso", "081234561234", "Token langsung masuk, mantap!", now - hour);
        own.trxId = t.id;
        t.testimonial = own;
        t = trx("budi", 21, "balance", "081234561234", "success", now - 2 * day + hour);
        t.customerId = "532110998877";
        t.info = "Tagihan " + rupiah(187_500) + " a.n. SITI AMINAH, periode " + DateTimeFormatter.ofPattern("MMM yyyy", ID).format(java.time.LocalDate.now());
        t.extra.put("ppob_product", voucherJson(vouchers.get(22)));
        t = trx("budi", 14, "bank_bca", "081234561234", "success", now - day);
        t.sn = "XL3GB-55120";
        t.extra.put("product_choices", map("title", "Pilih Paket Pengganti", "button", "Pilih",
                "items", List.of(voucherJson(vouchers.get(15)), voucherJson(vouchers.get(12)), voucherJson(vouchers.get(16)))));
        t = trx("budi", 4, "bank_bca", "081234561234", "waiting", now - 2 * hour);
        t = trx("budi", 7, "bank_bri2", "081234561234", "waiting", now - hour);
        t = trx("budi", 9, "balance", "085600001111", "process", now);
        t.info = "Menunggu respon operator";
        trx("budi", 19, "qris", "081234561234", "waiting", now - 30 * 60_000).customerId = "14234567890";
        t = trx("budi", 1, "balance", "081234561234", "success", now - 30 * day);
        t.voucher = legacy;
        t.amount = legacy.price();
        t.sn = "LAMA-000123";
        t = trx("budi", 3, "bank_bca", "0812000", "failed", now - 6 * day);
        t.info = "Nomor tujuan tidak valid";
        trx("dewi", 13, "bank_mandiri", "081298767890", "success", now - 3 * day).sn = "TSEL8GB-99001";
        trx("rina", 24, "qris", "085711112222", "waiting", now - hour).customerId = "88776655 (1203)";

        String[] names = {"Andi", "Siti", "Rudi", "Rina", "Agus", "Maya", "Joko", "Lina", "Hendra", "Putri", "Yusuf", "Wulan"};
        String[] messages = {"Pelayanan cepat dan murah, terima kasih!", "Transaksi lancar, pulsa masuk kurang dari semenit.",
                "Harga bersaing, recommended.", "Sempat pending tapi CS responsif.", "Token PLN masuk cepat, mantap.",
                "Sudah langganan lama, tidak pernah kecewa."};
        for (int i = 0; i < 25; i++) {
            boolean mine = i % 9 == 4;
            testimonial(mine ? "budi" : null, mine ? "Budi Santoso" : names[i % names.length] + " " + (char) ('A' + i % 26) + ".",
                    mine ? "081234561234" : String.format("08%02d%08d", 11 + i * 3 % 47, 10_000_000 + i * 7_919_331 % 89_999_999),
                    messages[i % messages.length], now - (i + 1) * (day / 2) - i * 97_000L);
        }
    }

    void addVoucher(int id, String code, String name, int price, String productId, int providerId, String provider, int weight) {
        vouchers.put(id, new Voucher(id, code, name, price, productId, providerId, provider, weight));
    }

    Trx trx(String user, int voucherId, String payment, String phone, String state, long created) {
        Trx t = new Trx();
        t.id = nextTrxId++;
        t.user = user;
        t.voucher = vouchers.get(voucherId);
        t.payment = payment;
        t.phone = phone;
        t.state = state;
        t.amount = t.voucher.price();
        t.created = created;
        t.expires = created + 24 * 3_600_000L;
        t.processSince = created;
        transactions.put(t.id, t);
        return t;
    }

    Testimonial testimonial(String username, String name, String phone, String message, long time) {
        Testimonial t = new Testimonial();
        t.id = testimonials.size() + 1;
        t.username = username; t.name = name; t.phone = phone; t.message = message; t.time = time;
        testimonials.add(t);
        return t;
    }

    // ---- HTTP plumbing ----

    record Reply(int code, String type, byte[] body) {}

    void handle(HttpExchange ex) throws IOException {
        Reply r;
        try {
            String uri = ex.getRequestURI().toString();
            int q = uri.indexOf('?');
            String path = (q < 0 ? uri : uri.substring(0, q)).replaceAll("/+", "/");
            Map<String, String> p = new LinkedHashMap<>();
            Map<String, byte[]> files = new HashMap<>();
            form(q < 0 ? null : uri.substring(q + 1), p);
            byte[] body = ex.getRequestBody().readAllBytes();
            String type = Objects.toString(ex.getRequestHeaders().getFirst("Content-Type"), "");
            if (type.toLowerCase(Locale.ROOT).startsWith("multipart/form-data")) multipart(body, type, p, files);
            else form(new String(body, UTF_8), p);
            synchronized (this) {
                r = route(path, p, files);
            }
        } catch (Exception e) {
            e.printStackTrace();
            r = jsonReply(500, fail("Kesalahan server: " + e));
        }
        ex.getResponseHeaders().set("Content-Type", r.type());
        ex.sendResponseHeaders(r.code(), r.body().length == 0 ? -1 : r.body().length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(r.body());
        }
    }

    Reply route(String path, Map<String, String> p, Map<String, byte[]> files) {
        String[] seg = path.substring(1).split("/");
        if (path.startsWith("/api/")) {
            String action = path.substring(5).replaceAll("/$", "");
            if (action.equals("login")) return jsonReply(200, login(p));
            User u = auth(p);
            Map<String, Object> reply = switch (action) {
                case "get", "my_verification", "verification/send/ktp", "send-feedback", "send-testimonial", "cancel_transaction", "order" ->
                        u == null ? fail(SESSION_ENDED) : api(action, u, p, files);
                default -> null;
            };
            return reply == null ? jsonReply(404, fail("Tidak ditemukan")) : jsonReply(200, reply);
        }
        if (seg.length == 4 && seg[0].equals("payment") && seg[2].equals("trx")) {
            User u = auth(p);
            return jsonReply(200, u == null ? fail(SESSION_ENDED) : pay(u, seg[1], seg[3], p));
        }
        if (seg.length == 2 && seg[0].equals("assets") && seg[1].endsWith(".png")) return new Reply(200, "image/png", assetPng(seg[1]));
        if (seg.length >= 3 && seg[0].equals("status-pengiriman") && seg[1].equals("trx")) return html(shippingPage(seg[2]));
        if (seg.length == 4 && path.startsWith("/akun/riwayat-transaksi/view/")) return html(trxPage(seg[3]));
        if (path.equals("/tos")) return html(page("Syarat dan Ketentuan", Objects.toString(tosContent, "")));
        return jsonReply(404, fail("Tidak ditemukan"));
    }

    Map<String, Object> api(String action, User u, Map<String, String> p, Map<String, byte[]> files) {
        return switch (action) {
            case "get" -> get(u, p);
            case "my_verification" -> ok("results", map("verifications", map("ktp", map("verified", u.ktp.equals("verified"), "status", u.ktp))));
            case "verification/send/ktp" -> sendKtp(u, files.get("image"));
            case "send-feedback" -> feedback(u, p);
            case "send-testimonial" -> sendTestimonial(u, p);
            case "cancel_transaction" -> cancel(u, p);
            default -> order(u, p);
        };
    }

    User auth(Map<String, String> p) {
        String name = p.get("auth_username"), token = p.get("auth_token");
        return name != null && token != null && name.equals(sessions.get(token)) ? users.get(name) : null;
    }

    String newSession(String username) {
        String token = hex(16);
        sessions.put(token, username);
        return token;
    }

    // ---- API actions ----

    Map<String, Object> login(Map<String, String> p) {
        User u = users.get(p.getOrDefault("username", "").trim());
        String password = p.getOrDefault("password", "");
        if (u != null && u.pendingOtp != null) {
            if (password.equals(u.pendingOtp)) {
                u.pendingOtp = null;
                return ok("results", map("otp", "", "token", newSession(u.username)));
            }
            return fail(password.equals(u.password) ? "Kode OTP sudah dikirim, silakan masukkan kode OTP" : "Kode OTP salah");
        }
        if (u == null || !u.password.equals(password)) return fail("Username atau password salah");
        if (u.otp == null) return ok("results", map("otp", "", "token", newSession(u.username)));
        u.pendingOtp = String.format("%05d", random.nextInt(100_000));
        System.out.println("OTP untuk " + u.username + ": " + u.pendingOtp);
        Map<String, Object> results = map("otp", u.otp);
        if (u.otp.equals("WhatsApp")) results.put("otp_value", u.phone.substring(0, 4) + "****" + u.phone.substring(u.phone.length() - 4));
        results.put("token", "");
        return ok("results", results);
    }

    Map<String, Object> get(User u, Map<String, String> p) {
        Map<String, Map<String, String>> parts = new LinkedHashMap<>();
        Pattern key = Pattern.compile("requests\\[([^\\]]*)\\](?:\\[([^\\]]*)\\])?");
        p.forEach((k, v) -> {
            Matcher m = key.matcher(k);
            if (!m.matches()) return;
            if (m.group(2) != null) parts.computeIfAbsent(m.group(1), x -> new HashMap<>()).put(m.group(2), v);
            else parts.computeIfAbsent(m.group(1).matches("\\d+") ? v : m.group(1), x -> new HashMap<>());
        });
        Map<String, Object> out = ok();
        parts.forEach((name, args) -> out.put(name, part(name, args, u)));
        return out;
    }

    Map<String, Object> part(String name, Map<String, String> a, User u) {
        switch (name) {
            case "products": {
                List<Object> list = new ArrayList<>();
                products.forEach((id, v) -> list.add(map("id", id, "name", v[0], "customer_id_label", v[1])));
                return ok("results", list);
            }
            case "account":
                return ok("results", map("id", u.id, "username", u.username, "name", u.name, "email", u.email, "phone", u.phone,
                        "balance", u.balance, "balance_str", rupiah(u.balance)));
            case "recaptcha_key":
                return ok("result", "");
            case "print_logo":
                return ok("result", true);
            case "payments": {
                List<Object> list = new ArrayList<>();
                channels.values().forEach(c -> list.add(map("code", c.code(), "name", c.name(), "enabled", c.enabled())));
                return ok("results", list);
            }
            case "tos":
                return ok("content", tosContent);
            case "testimonial":
                return a.containsKey("transaction_id") ? trxTestimonial(u, a.get("transaction_id")) : testimonialPage(u, a.get("page"));
            case "vouchers_by_id": {
                List<Object> list = new ArrayList<>();
                for (String id : a.getOrDefault("id", "").split(",")) {
                    Voucher v = vouchers.get(parseInt(id.trim()));
                    if (v != null) list.add(voucherJson(v));
                }
                return ok("results", list);
            }
            case "transaction_details": {
                Trx t = own(u, a.get("id"));
                return t == null ? fail("Transaksi tidak ditemukan") : ok("results", trxJson(settle(t)));
            }
            case "payment_captcha":
                return captcha(a.getOrDefault("payment", ""));
            default:
                return fail("Permintaan tidak dikenal: " + name);
        }
    }

    Map<String, Object> testimonialPage(User u, String pageArg) {
        List<Testimonial> list = testimonials.stream().filter(t -> t.published)
                .sorted(Comparator.comparingLong((Testimonial t) -> t.time).reversed()).toList();
        int pages = Math.max(1, (list.size() + 9) / 10), page = Math.max(1, parseInt(pageArg));
        List<Object> results = new ArrayList<>();
        for (Testimonial t : list.subList(Math.min(list.size(), (page - 1) * 10), Math.min(list.size(), page * 10)))
            results.add(map("is_user", u.username.equals(t.username), "name", t.name, "phone", t.phone, "message", t.message, "date", date(t.time)));
        return ok("pages", pages, "results", results);
    }

    Map<String, Object> trxTestimonial(User u, String trxId) {
        Trx t = own(u, trxId);
        Testimonial m = t == null ? null : t.testimonial;
        if (m == null) return ok("results", false);
        return ok("results", map("id", m.id, "name", m.name, "phone", m.phone, "is_published", m.published, "message", m.message,
                "timestamp", (int) (m.time / 1000), "date", date(m.time)));
    }

    Map<String, Object> captcha(String payment) {
        if (!channels.containsKey(payment)) return fail("Metode pembayaran tidak dikenal");
        String chars = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789", code = "";
        for (int i = 0; i < 5; i++) code += chars.charAt(random.nextInt(chars.length()));
        String id = hex(8);
        captchas.put(id, new String[]{code, payment});
        String png = Base64.getEncoder().encodeToString(captchaPng(code));
        String token = Base64.getEncoder().encodeToString(("captcha_id:" + id).getBytes(UTF_8));
        return ok("results", map("captcha", "data:image/png;base64," + png, "token", token));
    }

    Map<String, Object> sendKtp(User u, byte[] image) {
        if (image == null || image.length == 0) return fail("Foto KTP belum dipilih");
        if (u.ktp.equals("verified")) return fail("KTP Anda sudah terverifikasi");
        ktpImage = image;
        u.ktp = "pending";
        return ok("message", "Foto KTP berhasil dikirim dan menunggu verifikasi");
    }

    Map<String, Object> feedback(User u, Map<String, String> p) {
        String message = p.getOrDefault("message", "").trim();
        if (message.isEmpty()) return fail("Pesan tidak boleh kosong");
        feedbacks.add(map("username", u.username, "message", message, "invoice_id", p.getOrDefault("invoice_id", ""), "time", System.currentTimeMillis() / 1000));
        return ok("message", "Terima kasih, keluhan Anda sudah kami terima");
    }

    Map<String, Object> sendTestimonial(User u, Map<String, String> p) {
        String message = p.getOrDefault("message", "").trim();
        Trx t = own(u, p.get("transaction_id"));
        if (t == null) return fail("Transaksi tidak ditemukan");
        if (message.length() < 2) return fail("Testimoni minimal 2 karakter");
        if (t.testimonial == null) {
            t.testimonial = testimonial(u.username, u.name, u.phone, message, System.currentTimeMillis());
            t.testimonial.trxId = t.id;
        } else {
            t.testimonial.message = message;
            t.testimonial.time = System.currentTimeMillis();
        }
        return ok("message", "Testimoni berhasil disimpan");
    }

    Map<String, Object> cancel(User u, Map<String, String> p) {
        Trx t = own(u, p.get("id"));
        if (t == null) return fail("Transaksi tidak ditemukan");
        if (!settle(t).state.equals("waiting")) return fail("Transaksi ini tidak dapat dibatalkan");
        t.state = "cancelled";
        return ok("message", "Transaksi berhasil dibatalkan");
    }

    Map<String, Object> order(User u, Map<String, String> p) {
        Voucher v = vouchers.get(parseInt(p.get("voucher_id")));
        Channel c = channels.get(p.getOrDefault("payment", ""));
        String phone = p.getOrDefault("phone", "").trim(), customerId = p.getOrDefault("customer_id", "").trim();
        if (v == null) return fail("Produk tidak ditemukan");
        if (c == null || !c.enabled()) return fail("Metode pembayaran tidak tersedia");
        if (!phone.matches("\\d{8,15}")) return fail("Nomor HP tidak valid");
        String label = products.get(v.productId())[1];
        if (label != null && customerId.isEmpty()) return fail(label + " wajib diisi");
        if (c.code().equals("balance") && u.balance < v.price()) return fail("Saldo tidak mencukupi");
        Trx t = trx(u.username, v.id(), c.code(), phone, "waiting", System.currentTimeMillis());
        t.customerId = customerId;
        if (c.code().equals("balance")) {
            u.balance -= v.price();
            t.state = "process";
        }
        orders.add(map("id", t.id, "username", u.username, "voucher_id", v.id(), "phone", phone, "customer_id", customerId, "payment", c.code()));
        return ok("results", map("id", t.id));
    }

    Map<String, Object> pay(User u, String code, String trxId, Map<String, String> p) {
        Trx t = own(u, trxId);
        if (t == null) return fail("Transaksi tidak ditemukan");
        if (!settle(t).state.equals("waiting")) return fail("Transaksi tidak menunggu pembayaran");
        if (!t.payment.equals(code)) return fail("Metode pembayaran tidak sesuai");
        if (!DIRECT_BANKS.contains(code)) {
            String[] c = captchas.remove(p.getOrDefault("captcha_id", ""));
            if (c == null || !c[1].equals(code)) return fail("Captcha kedaluwarsa, silakan coba lagi");
            if (!c[0].equalsIgnoreCase(p.getOrDefault("captcha", "").trim())) return fail("Kode captcha salah");
        }
        t.state = "process";
        t.processSince = System.currentTimeMillis();
        t.info = "Pembayaran diterima, pesanan sedang diproses";
        return ok("message", "Pembayaran dikonfirmasi");
    }

    // ---- transactions ----

    Trx own(User u, String id) {
        Trx t = transactions.get(parseInt(id));
        return t != null && t.user.equals(u.username) ? t : null;
    }

    Trx settle(Trx t) {
        long now = System.currentTimeMillis();
        if (t.state.equals("waiting") && now > t.expires) t.state = "expired";
        if (t.state.equals("process") && now - t.processSince >= PROCESS_MILLIS) {
            t.state = "success";
            t.info = null;
            t.sn = t.voucher.productId().equals("token_pln") ? digits(20).replaceAll("(\\d{4})(?!$)", "$1-") : digits(16);
        }
        return t;
    }

    static String statusText(Trx t) {
        return switch (t.state) {
            case "waiting" -> "Menunggu Pembayaran";
            case "process" -> "Sedang diproses";
            case "success" -> "Sukses";
            case "failed" -> "Gagal";
            case "cancelled" -> "Dibatalkan";
            default -> "Kedaluwarsa";
        };
    }

    Map<String, Object> trxJson(Trx t) {
        Voucher v = t.voucher;
        Channel c = channels.get(t.payment);
        String[] product = products.getOrDefault(v.productId(), new String[]{"Produk Lama", null});
        Map<String, Object> r = map("id", t.id, "image", "",
                "product", map("id", v.productId(), "name", product[0]),
                "provider", map("id", v.providerId(), "name", v.provider()),
                "voucher", map("id", v.id(), "name", v.name()),
                "payment", map("id", t.payment, "logo", base + "assets/" + t.payment + ".png", "name", c == null ? t.payment : c.name()),
                "weight", v.weight() > 0 ? v.weight() + " gram" : "0",
                "customer_id", t.customerId, "phone", t.phone, "quantity", 1,
                "original_amount", rupiah(v.price()), "price_str", rupiah(t.amount),
                "date", date(t.created), "status", statusText(t), "sn", t.sn);
        if (t.info != null) r.put("status_info", t.info);
        r.putAll(map("expired_time", date(t.expires), "is_success", t.state.equals("success"), "is_in_process", t.state.equals("process"),
                "is_waiting_payment", t.state.equals("waiting"), "is_refund", false, "is_expired", t.state.equals("expired")));
        if (t.state.equals("waiting") && c != null && c.account() != null)
            r.put("bank_account", map("account", c.account(), "name", "PT Contoh Pembayaran Digital"));
        r.put("shipping", t.extra.getOrDefault("shipping", false));
        t.extra.forEach((k, val) -> {
            if (!k.equals("shipping")) r.put(k, val);
        });
        return r;
    }

    Map<String, Object> voucherJson(Voucher v) {
        return map("id", v.id(), "code", v.code(), "name", v.name(),
                "description", v.name() + " dari " + v.provider() + ". Diproses otomatis 24 jam.",
                "image_thumbnail", base + "assets/" + v.productId() + ".png", "price", v.price(), "price_str", rupiah(v.price()),
                "shipping", v.weight() > 0 ? 1 : 0, "weight", v.weight(), "min_qty", 1, "max_qty", v.weight() > 0 ? 10 : 1,
                "product_id", v.productId(), "provider", map("id", v.providerId(), "name", v.provider()));
    }

    // ---- web pages ----

    String shippingPage(String id) {
        Trx t = transactions.get(parseInt(id));
        if (t == null || !(t.extra.get("shipping") instanceof Map<?, ?> s)) return page("Status Pengiriman", "<p>Data pengiriman tidak ditemukan.</p>");
        Map<?, ?> courier = (Map<?, ?>) s.get("courier"), to = (Map<?, ?>) s.get("to");
        String status = switch (String.valueOf(s.get("delivery_status"))) {
            case "on_process" -> "Dalam perjalanan";
            case "delivered" -> "Terkirim";
            default -> "Menunggu pengambilan kurir";
        };
        return page("Status Pengiriman", "<table>" + row("Transaksi", "#" + t.id) + row("Kurir", courier.get("name")) + row("No. Resi", s.get("awb_number"))
                + row("Penerima", to.get("name") + ", " + to.get("city")) + row("Status", status) + "</table>"
                + "<ul><li>" + esc(date(t.created)) + " - Pesanan dibuat</li><li>" + esc(date(t.created + 6 * 3_600_000L))
                + " - Paket diserahkan ke kurir</li></ul>");
    }

    String trxPage(String id) {
        Trx t = transactions.get(parseInt(id));
        if (t == null) return page("Transaksi", "<p>Transaksi tidak ditemukan.</p>");
        Channel c = channels.get(settle(t).payment);
        String body = "<table>" + row("ID", "#" + t.id) + row("Produk", t.voucher.name()) + row("Tujuan", t.phone)
                + row("Total", rupiah(t.amount)) + row("Pembayaran", c == null ? t.payment : c.name()) + row("Status", statusText(t));
        if (t.state.equals("waiting")) {
            body += row("Bayar sebelum", date(t.expires));
            if (c != null && c.account() != null) body += row("No. Rekening", c.account() + " a.n. PT Contoh Pembayaran Digital");
        }
        body += "</table>";
        if (t.state.equals("waiting") && t.payment.equals("qris"))
            body += "<p>Pindai kode QRIS berikut:</p><img src='" + base + "assets/qris-" + t.id + ".png' width='160' height='160'>";
        return page("Transaksi #" + t.id, body);
    }

    String tosHtml() {
        return "<h3>Syarat dan Ketentuan</h3><p>Dengan menggunakan layanan ini Anda menyetujui bahwa setiap transaksi yang sudah diproses "
                + "tidak dapat dibatalkan. Pastikan nomor tujuan sudah benar sebelum membayar.</p><p>Baca selengkapnya di "
                + "<a href='" + base + "tos'>halaman syarat dan ketentuan</a>.</p>";
    }

    static String row(String label, Object value) {
        return "<tr><th align='left'>" + esc(label) + "</th><td>" + esc(String.valueOf(value)) + "</td></tr>";
    }

    static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset='utf-8'><meta name='viewport' content='width=device-width'><title>" + esc(title)
                + "</title></head><body style='font-family:sans-serif'><h2>" + esc(title) + "</h2>" + body + "</body></html>";
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&#39;").replace("\"", "&quot;");
    }

    // ---- images ----

    static byte[] assetPng(String name) {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.getHSBColor((name.hashCode() & 0xffff) / 65535f, 0.55f, 0.85f));
        g.fillRect(0, 0, 64, 64);
        g.dispose();
        return png(img);
    }

    byte[] captchaPng(String code) {
        BufferedImage img = new BufferedImage(150, 50, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(new Color(0xF2F2EE));
        g.fillRect(0, 0, 150, 50);
        g.setStroke(new BasicStroke(1.5f));
        g.setColor(new Color(0xB8C4D0));
        for (int i = 0; i < 6; i++) g.drawLine(random.nextInt(150), random.nextInt(50), random.nextInt(150), random.nextInt(50));
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 28));
        g.setColor(new Color(0x22303C));
        for (int i = 0; i < code.length(); i++) g.drawString(String.valueOf(code.charAt(i)), 12 + i * 26, 34 + random.nextInt(7) - 3);
        g.dispose();
        return png(img);
    }

    static byte[] png(BufferedImage img) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    // ---- request decoding ----

    static void form(String s, Map<String, String> out) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            out.put(URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), UTF_8), i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), UTF_8));
        }
    }

    static void multipart(byte[] body, String contentType, Map<String, String> fields, Map<String, byte[]> files) {
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
        if (!bm.find()) return;
        byte[] delim = ("\r\n--" + bm.group(1)).getBytes(ISO_8859_1), headEnd = "\r\n\r\n".getBytes(ISO_8859_1);
        int pos = indexOf(body, Arrays.copyOfRange(delim, 2, delim.length), 0);
        while (pos >= 0) {
            int start = pos + delim.length - 2;
            if (start + 1 >= body.length || (body[start] == '-' && body[start + 1] == '-')) break;
            int head = indexOf(body, headEnd, start), next = head < 0 ? -1 : indexOf(body, delim, head + 4);
            if (next < 0) break;
            String headers = new String(body, start, head - start, UTF_8);
            Matcher nm = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(headers);
            byte[] content = Arrays.copyOfRange(body, head + 4, next);
            if (nm.find()) {
                if (headers.contains("filename=")) files.put(nm.group(1), content);
                else fields.put(nm.group(1), new String(content, UTF_8));
            }
            pos = next + 2;
        }
    }

    static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }

    // ---- JSON and small helpers ----

    static Reply jsonReply(int code, Object o) {
        return new Reply(code, "application/json; charset=utf-8", json(o).getBytes(UTF_8));
    }

    static Reply html(String s) {
        return new Reply(200, "text/html; charset=utf-8", s.getBytes(UTF_8));
    }

    public static String json(Object o) {
        StringBuilder sb = new StringBuilder();
        write(sb, o);
        return sb.toString();
    }

    static void write(StringBuilder sb, Object o) {
        if (o == null) sb.append("null");
        else if (o instanceof Number || o instanceof Boolean) sb.append(o);
        else if (o instanceof Map<?, ?> m) {
            sb.append('{');
            String sep = "";
            for (Map.Entry<?, ?> e : m.entrySet()) {
                sb.append(sep);
                quote(sb, String.valueOf(e.getKey()));
                sb.append(':');
                write(sb, e.getValue());
                sep = ",";
            }
            sb.append('}');
        } else if (o instanceof Collection<?> c) {
            sb.append('[');
            String sep = "";
            for (Object x : c) {
                sb.append(sep);
                write(sb, x);
                sep = ",";
            }
            sb.append(']');
        } else if (o instanceof Object[] a) write(sb, Arrays.asList(a));
        else quote(sb, o.toString());
    }

    static void quote(StringBuilder sb, String s) {
        sb.append('"');
        for (char ch : s.toCharArray()) {
            switch (ch) {
                case '"' -> sb.append("\\\"");
                case '\\' -> sb.append("\\\\");
                case '\n' -> sb.append("\\n");
                case '\r' -> sb.append("\\r");
                case '\t' -> sb.append("\\t");
                default -> {
                    if (ch < 0x20 || ch == '\u2028' || ch == '\u2029') sb.append(String.format("\\u%04x", (int) ch));
                    else sb.append(ch);
                }
            }
        }
        sb.append('"');
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static Map<String, Object> ok(Object... kv) {
        Map<String, Object> m = map("success", true);
        m.putAll(map(kv));
        return m;
    }

    static Map<String, Object> fail(String message) {
        return map("success", false, "message", message);
    }

    static String rupiah(long amount) {
        return "Rp " + String.format(ID, "%,d", amount);
    }

    static String date(long millis) {
        return DATE.format(Instant.ofEpochMilli(millis));
    }

    static int parseInt(String s) {
        try {
            return Integer.parseInt(s == null ? "" : s.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    String digits(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) sb.append(random.nextInt(10));
        return sb.toString();
    }
}
