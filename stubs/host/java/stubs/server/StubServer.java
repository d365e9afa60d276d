// Stand-in for the app's server: answers every call the app makes (/mapp, /mapp/notif, /mapp/pay) from the
// request and state kept in memory; cities, streets, prices, cars and texts come from server-data.txt beside it.
// The app reaches it through the proxy settings; the Host (or absolute URI) names the city's server.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public final class StubServer {

    /** The billing service behind the PAY calls. The stand-in's own one refuses; only tests install another. */
    public interface Gateway {
        /** Whether the call (cp_get_new_token, cp_charge, cp_post3ds, cp_post3ds_new_token) is paid. */
        boolean pays(String call, Map<String, String> body);

        /** Whether the bank first asks for 3-D Secure (cp_get_new_token, cp_charge); a cp_post3ds* call then ends it. */
        default boolean asks3ds(String call, Map<String, String> body) { return false; }

        /** The number shown for a bound card: the server sees only the cryptogram. */
        default String cardMask(String ccp) {
            String t = ccp.replaceAll("[^A-Za-z0-9]", "");
            return "**** " + t.substring(Math.max(0, t.length() - 4));
        }
    }

    private static final Gateway REFUSES = (call, body) -> false;
    private static final Map<String, List<String[]>> DATA = load();
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm");
    private static final int ADDRESS_TEMPLATES = 10;   // kept per phone; the oldest (min_id) goes

    private final HttpServer http;
    private final Random random = new Random();
    private final List<String> log = new ArrayList<>();
    private final Map<String, String> codes = new HashMap<>(), users = new HashMap<>();
    private final List<Map<String, String>> orders = new ArrayList<>(), templates = new ArrayList<>(),
            addressTemplates = new ArrayList<>(), reviews = new ArrayList<>(), pushTokens = new ArrayList<>(),
            hooks = new ArrayList<>(), drivers = new ArrayList<>(), cards = new ArrayList<>();
    private final Map<String, Map<String, String>> pending3ds = new HashMap<>();
    private Gateway gateway = REFUSES;
    private int[] version;   // the newest build (number, critical) as a test publishes it; null: the data file's
    private int seq = 100;

    private StubServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::serve);
    }

    public static StubServer start(int port) {
        try {
            StubServer s = new StubServer(port);
            s.http.start();
            return s;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void stop() { http.stop(0); }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("stub.server.port", 18089);
        start(port);
        System.out.println("Stand-in server on 127.0.0.1:" + port);
    }

    public synchronized void reset() {
        log.clear(); codes.clear(); users.clear(); pending3ds.clear();
        for (List<?> l : List.of(orders, templates, addressTemplates, reviews, pushTokens, hooks, drivers, cards)) l.clear();
        gateway = REFUSES;
        version = null;
        seq = 100;
    }

    /** Each request in order: "<host> <path>?<query>" (query decoded), or "<host> <path> <body>" for a POST. */
    public synchronized List<String> requests() { return new ArrayList<>(log); }

    /** The code last sent by SMS to the phone, or null. */
    public synchronized String smsCode(String phone) { return codes.get(phone); }

    public synchronized void setGateway(Gateway g) { gateway = g == null ? REFUSES : g; }

    public synchronized void setVersion(int number, int critical) { version = new int[]{number, critical}; }

    private synchronized void serve(HttpExchange ex) throws IOException {
        URI uri = ex.getRequestURI();
        String host = uri.getHost() != null ? uri.getHost() : String.valueOf(ex.getRequestHeaders().getFirst("Host"));
        host = host.replaceFirst(":\\d+$", "");
        String path = uri.getPath(), raw = uri.getRawQuery();
        String body = new String(ex.getRequestBody().readAllBytes(), ISO_8859_1);   // the app writes its JSON with writeBytes
        boolean post = "POST".equals(ex.getRequestMethod());
        log.add(host + " " + path + (post ? " " + body : raw == null ? "" : "?" + dec(raw)));
        String reply;
        try {
            reply = answer(path.replaceFirst("^/mapp", ""), post ? json(body) : query(raw), city(host));
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = null;
        }
        byte[] out = (reply == null ? o("error", "unknown call or bad request") : reply).getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", (path.endsWith("/GetNew.php") ? "text/plain" : "application/json") + "; charset=UTF-8");
        ex.sendResponseHeaders(reply == null ? 404 : 200, out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    private String answer(String path, Map<String, String> q, String[] city) {
        String c = city[0];
        switch (path) {
            case "/GetSettings.php": {
                int month = LocalDateTime.now().getMonthValue();
                return list("settings", rows("settings").stream().map(r -> {
                    String[] v = r[1].split(",");
                    return o("name", r[0], "value", r[0].equals("logo") && v.length == 12 ? v[month - 1] : r[1]);
                }).toList());
            }
            case "/GetCities.php":
                return list("cities", rows("cities").stream().map(r -> o("id", num(r[0]), "name", r[1])).toList());
            case "/GetCode.php": {
                String phone = a(q, "phone_number");
                if (!phone.matches("\\d{11}")) return data(o("ok", 0), o("msg", "Неверный номер телефона: SMS не отправлено"));
                String code = String.valueOf(1000 + random.nextInt(9000));
                codes.put(phone, code);
                System.out.println("SMS code for " + phone + ": " + code);
                return data(o("ok", 1), o("msg", "Код отправлен в SMS на номер " + phone));
            }
            case "/CheckCode.php": {
                String code = a(q, "code");
                return data(o("ok", !code.isEmpty() && code.equals(codes.get(a(q, "phone_number"))) ? 1 : 0));
            }
            case "/CheckUser.php":
                users.put(a(q, "phone_number"), a(q, "name"));
                return data(o("ok", 1));
            case "/GetVersionNumber.php":
                if (version != null) return data(o("version", version[0]), o("critical", version[1]));
                return data(o("version", num(val("version", "version"))), o("critical", num(val("version", "critical"))));
            case "/GetImportantNews.php":
                return o("news", rows("important").stream().map(r -> o("title", r[0], "code", r[1])).toList());
            case "/notif/save_fb_token.php":
                pushTokens.removeIf(t -> a(t, "phone_number").equals(a(q, "phone_number")));
                pushTokens.add(with(q));
                return data(o("ok", 1));
            case "/notif/fb_notif_hook.php":
                hooks.add(with(q));
                return data(o("ok", 1));
            case "/GetOrderAttributes.php":
                return list("attributes", rows("attributes").stream()
                        .map(r -> o("name", r[1], "id", num(r[0]), "need_comment", num(r[2]), "comment", r[3])).toList());
            case "/GetUpCost.php":
                return list("params", rows("upcost").stream()
                        .map(r -> o("id", num(r[0]), "name", r[1], "title", r[2], "type", r[3], "main", num(r[4]))).toList());
            case "/GetDeliveryItems.php":
                return list("params", rows("delivery").stream().map(r -> o("id", num(r[0]), "title", r[1], "name", r[2],
                        "descr", r[3], "costdescr", r[4], "type", r[5], "main", num(r[6]))).toList());
            case "/GetTooltips.php":
                return list("tooltips", rows("tooltips").stream()
                        .map(r -> o("title", r[0], "type", r[1], "show", num(r[2]), "next_show", r[3])).toList());
            case "/AnalizeRouteUnion.php":
                return price(q, city);
            case "/CreateOrderUnion.php": {
                String phone = a(q, "phone"), address = a(q, "address");
                if (phone.isEmpty() || address.isEmpty())
                    return data(o("code", 1), o("idorder", 0), o("message", phone.isEmpty() ? "Не указан телефон." : "Не указан адрес подачи."));
                Map<String, String> ord = with(q, "id", String.valueOf(++seq), "city", c, "kind", "new_order",
                        "cost", String.valueOf(num(a(q, "total_cost"))), "out", "", "rating", "",
                        "date", DATE.format(when(a(q, "source_time")) != null ? when(a(q, "source_time")) : LocalDateTime.now()));
                double[] from = point(address, q.getOrDefault("address_lat", a(q, "source_lat")),
                        q.getOrDefault("address_lon", a(q, "source_lon")), c);
                if (from != null) { ord.put("lat", String.valueOf(from[0])); ord.put("lon", String.valueOf(from[1])); }
                orders.add(ord);
                return data(o("code", 0), o("idorder", seq), o("message", "Номер заказа " + seq + "."));
            }
            case "/getCurrentOrdersInfo.php":
                return list("orders", orders.stream().filter(r -> r.get("phone").equals(a(q, "phone_number")) && active(r))
                        .map(r -> o("id_order", num(r.get("id")))).toList());
            case "/GetOrders.php": {
                List<String> rs = new ArrayList<>();
                for (Map<String, String> r : orders)
                    if (r.get("phone").equals(a(q, "phone_number"))) {
                        String[] st = state(r);
                        rs.add(0, o("id_order", num(r.get("id")), "id_state", num(st[2]), "name_state", st[3], "state_kind",
                                r.get("kind"), "address", a(r, "address"), "address_dest", a(r, "addressdest"),
                                "order_date", r.get("date"), "cost_order", num(r.get("cost"))));
                    }
                return list("orders", rs);
            }
            case "/getorderinfo.php": {
                Map<String, String> r = find(orders, a(q, "idorder"));
                if (r == null) return data(o("code", 1));
                dispatch(r);
                String[] car = r.get("kind").equals("new_order") ? null : car(r);
                double[] at = car == null ? new double[]{0, 0} : placed(r) ? pickup(r, car) : new double[]{dbl(car[5]), dbl(car[6])};
                String min = r.get("kind").equals("driver_assigned")
                        ? "будет через " + Math.max(1, Math.round(km(at, pickup(r, car)) * 2)) + " мин" : "";
                return data(o("code", 0), o("state_id", num(state(r)[2])), o("state_kind", r.get("kind")),
                        o("gos_number", car == null ? "" : car[3]), o("color", car == null ? "" : car[2]),
                        o("short_name", car == null ? "" : car[1]), o("driver_phone", car == null ? "" : car[4]),
                        o("driver_lat", at[0]), o("driver_lon", at[1]), o("cost_order", num(r.get("cost"))),
                        o("order_params", a(r, "order_params")), o("driver_min", min), o("address", a(r, "address")));
            }
            case "/GetMenuOrderAction.php":
                return list("items", menu(find(orders, a(q, "idorder"))));
            case "/ChangeOrderstate.php":
                return change(find(orders, a(q, "idorder")), a(q, "state"));
            case "/SetRatingClient.php": {
                Map<String, String> r = find(orders, a(q, "id_order"));
                if (r == null) return data(o("ok", 0), o("result", List.of(o("id", 0, "msg", "Заказ не найден"))));
                r.put("rating", String.valueOf(Math.round(dbl(a(q, "rating")))));
                r.put("feedback", a(q, "feedback"));
                return data(o("ok", 1), o("result", List.of(o("id", num(r.get("id")), "msg", "Спасибо за оценку!"))));
            }
            case "/SaveOrderTemplate.php": {
                if (a(q, "name_template").isEmpty() || a(q, "phone").isEmpty() || a(q, "address").isEmpty())
                    return data(o("code", 1), o("id", 0), o("message", "Шаблон не сохранён: нет названия, телефона или адреса"));
                templates.add(with(q, "id", String.valueOf(++seq)));
                return data(o("code", 0), o("id", seq), o("message", "Шаблон «" + a(q, "name_template") + "» сохранён"));
            }
            case "/GetOrderTemplates.php":
                return list("templates", templates.stream().filter(t -> t.get("phone").equals(a(q, "phone")))
                        .map(t -> o("id", num(t.get("id")), "template", t.get("name_template"), "description", route(t))).toList());
            case "/GetOrderTemplate.php": {
                Map<String, String> t = find(templates, a(q, "id"));
                return list("templates", t == null ? List.of() : List.of(o("address", a(t, "address"), "addressdest",
                        a(t, "addressdest"), "stop1", a(t, "stop1"), "stop2", a(t, "stop2"), "stop3", a(t, "stop3"),
                        "order_params", a(t, "order_params"), "plus", cost(a(t, "order_params"), "upcost"), "comment", a(t, "comment"))));
            }
            case "/RemoveOrderTemplate.php":
                return data(o("code", templates.removeIf(t -> t.get("id").equals(a(q, "id"))) ? 0 : 1));
            case "/getaddresses.php": {
                String f = a(q, "filter").toLowerCase();
                return o("addresses", rows("places").stream().filter(r -> r[0].equals(c)
                                && (r[2].toLowerCase().contains(f) || r[3].toLowerCase().contains(f))).limit(10)
                        .map(r -> o("kind", r[1], "name", r[2], "street", r[3], "house", r[4], "porch", r[5], "comment", r[6])).toList());
            }
            case "/GetAddressTemplates.php":
                return o("templates", addressTemplates.stream().filter(t -> t.get("phone").equals(a(q, "phone")))
                        .map(t -> o("id", num(t.get("id")), "kind", a(t, "type"), "name", a(t, "name"), "street", a(t, "street"),
                                "house", a(t, "house"), "porch", a(t, "porch"), "comment", "")).toList());
            case "/SaveAddressTemplate.php": {
                if (a(q, "phone").isEmpty()) return data(o("code", 1));
                addressTemplates.removeIf(t -> List.of("phone", "type", "name", "street", "house", "porch").stream()
                        .allMatch(k -> a(t, k).equals(a(q, k))));
                if (num(a(q, "cnt")) >= ADDRESS_TEMPLATES) addressTemplates.removeIf(t -> t.get("id").equals(a(q, "min_id")));
                addressTemplates.add(0, with(q, "id", String.valueOf(++seq)));
                return data(o("code", 0));
            }
            case "/RemoveAddressTemplate.php":
                return data(o("code", addressTemplates.removeIf(t -> t.get("id").equals(a(q, "id"))) ? 0 : 1));
            case "/GetNews.php":
                return o("news", news(c).stream().map(r -> o("title", r[1])).toList());
            case "/GetNew.php": {
                int i = num(a(q, "newsNum"));
                return i >= 0 && i < news(c).size() ? news(c).get(i)[2] : "Новость не найдена";
            }
            case "/getrating.php": {
                int[] n = new int[6];
                reviews.forEach(r -> n[num(r.get("stars"))]++);
                int all = n[1] + n[2] + n[3] + n[4] + n[5];
                long full = all == 0 ? 0 : Math.round((n[1] + 2.0 * n[2] + 3 * n[3] + 4 * n[4] + 5 * n[5]) / all);
                return o("ratings", List.of(o("fullrating", full), o("rating5", n[5]), o("rating4", n[4]),
                        o("rating3", n[3]), o("rating2", n[2]), o("rating1", n[1])));
            }
            case "/addreview.php": {
                long stars = Math.round(dbl(a(q, "rating")));
                if (stars < 1 || stars > 5) return o("ratings", 1);
                reviews.add(with(q, "stars", String.valueOf(stars)));
                return o("ratings", 0);
            }
            case "/TM_DriverRegistration.php": {
                if (List.of("fio", "phone", "carmark", "carnumber").stream().anyMatch(k -> a(q, k).isBlank()))
                    return data(o("code", 1), o("msg", "Укажите ФИО, телефон, марку и госномер автомобиля."), o("url", ""));
                if (drivers.stream().anyMatch(d -> d.get("phone").equals(q.get("phone"))))
                    return data(o("code", 2), o("msg", "Водитель с телефоном " + q.get("phone") + " уже зарегистрирован."), o("url", ""));
                drivers.add(with(q));
                return data(o("code", 0), o("msg", "Заявка принята. Скачайте приложение для водителей."), o("url", val("driver", "url")));
            }
            case "/pay/GetMerchant.php":
                return list("tokens", rows("merchant").stream().map(r -> o("token", r[0], "idtoken", num(r[1]))).toList());
            case "/pay/GetTokenCard.php": {
                String which = a(q, "list").equals("2") ? "2" : "1";
                List<String[]> rs = new ArrayList<>();
                for (String[] r : rows("pay")) if (r[2].equals(which)) rs.add(new String[]{r[0], r[1], "", r[3]});
                for (Map<String, String> k : cards)
                    if (k.get("phone").equals(a(q, "phone"))) rs.add(new String[]{k.get("id"), k.get("mask"), "Карта", "0"});
                rs.sort(Comparator.comparingInt(r -> num(r[0]) < 0 ? 0 : num(r[0]) > 0 ? 1 : 2));   // special rows, cards, "add"
                return list("tokens", rs.stream().map(r -> o("token", r[1], "idtoken", num(r[0]), "card_number", r[1],
                        "card_type", r[2], "is_main", num(r[3]))).toList());
            }
            case "/pay/cp_get_new_token.php":
            case "/pay/cp_charge.php":
                return pay(path.substring(5, path.length() - 4), q);
            case "/pay/cp_post3ds.php":
            case "/pay/cp_post3ds_new_token.php": {
                Map<String, String> first = pending3ds.remove(a(q, "transaction_id"));
                if (first == null) return data(o("success", 0), o("message", "Операция 3-D Secure не найдена"));
                if (!gateway.pays(path.substring(5, path.length() - 4), q))
                    return data(o("success", 0), o("message", "Платёж не проведён: 3-D Secure не подтверждён"));
                return data(o("success", 1), o("message", paid(first.get("call"), first)));
            }
            default:
                return null;
        }
    }

    // ---- price: base fare + per km over the straight lines from -> stops -> dest + a fee per stop + the price of
    // each option id in order_params; rounded up to 10 ₸; the discount is the city's percent, rounded down to 10 ₸.
    private String price(Map<String, String> q, String[] city) {
        double[] from = point(a(q, "address"), a(q, "address_lat"), a(q, "address_lon"), city[0]);
        double[] to = point(a(q, "addressdest"), a(q, "address_dest_lat"), a(q, "address_dest_lon"), city[0]);
        if (from == null || to == null)
            return data(o("code", 1), o("sum", 0), o("sumskidka", 0),
                    o("message", from == null ? "Не найден адрес подачи" : "Не найден адрес назначения"));
        List<double[]> route = new ArrayList<>(List.of(from));
        int stops = 0;
        for (int i = 1; i <= 3; i++) {
            if (a(q, "stop" + i).isEmpty()) continue;
            stops++;
            double[] p = point(a(q, "stop" + i), a(q, "stop_" + i + "_lat"), a(q, "stop_" + i + "_lon"), city[0]);
            if (p != null) route.add(p);
        }
        route.add(to);
        double length = 0;
        for (int i = 1; i < route.size(); i++) length += km(route.get(i - 1), route.get(i));
        double full = num(city[3]) + num(city[4]) * length + num(city[5]) * stops + cost(a(q, "order_params"), "attributes", "upcost", "delivery");
        int sum = (int) Math.ceil(full / 10) * 10;
        int discount = sum * num(city[6]) / 100 / 10 * 10;
        return data(o("code", 0), o("sum", sum), o("sumskidka", sum - discount), o("message", ""));
    }

    /** The coordinates sent, or else those of the city's street or point the address begins with; null if none. */
    private static double[] point(String address, String lat, String lon, String city) {
        if (address.isEmpty()) return null;
        if (dbl(lat) != 0 || dbl(lon) != 0) return new double[]{dbl(lat), dbl(lon)};
        String[] best = null;
        for (String[] r : rows("places"))
            if (r[0].equals(city) && address.toLowerCase().startsWith(r[2].toLowerCase()) && (best == null || r[2].length() > best[2].length()))
                best = r;
        return best == null ? null : new double[]{dbl(best[7]), dbl(best[8])};
    }

    /** The summed price (last field) of the order_params ids ("1;11;21") found in the given sections. */
    private static int cost(String params, String... sections) {
        int sum = 0;
        for (String id : params.split(";"))
            for (String s : sections)
                for (String[] r : rows(s)) if (!id.isEmpty() && r[0].equals(id)) sum += num(r[r.length - 1]);
        return sum;
    }

    private static double km(double[] a, double[] b) {
        double h = Math.pow(Math.sin(Math.toRadians(b[0] - a[0]) / 2), 2) + Math.cos(Math.toRadians(a[0]))
                * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(Math.toRadians(b[1] - a[1]) / 2), 2);
        return 12742 * Math.asin(Math.sqrt(h));
    }

    // ---- dispatch: each getorderinfo moves the order one step: new_order (a pre-order waits until 30 min before
    // its time) -> driver_assigned (the city's car number id % cars) -> car_at_place, which waits for the client's
    // "outgoing" -> client_inside -> finished. The client's "cancel" makes it aborted.
    private static void dispatch(Map<String, String> r) {
        LocalDateTime t = when(a(r, "source_time"));
        switch (r.get("kind")) {
            case "new_order" -> { if (t == null || t.minusMinutes(30).isBefore(LocalDateTime.now())) r.put("kind", "driver_assigned"); }
            case "driver_assigned" -> r.put("kind", "car_at_place");
            case "car_at_place" -> { if (!r.get("out").isEmpty()) r.put("kind", "client_inside"); }
            case "client_inside" -> r.put("kind", "finished");
            default -> { }
        }
    }

    private static boolean active(Map<String, String> r) {
        return List.of("new_order", "driver_assigned", "car_at_place", "client_inside").contains(r.get("kind"));
    }

    private static boolean placed(Map<String, String> r) {
        return List.of("car_at_place", "client_inside", "finished").contains(r.get("kind"));
    }

    /** The [states] row: id_state and name_state of the order's state in its city. */
    private static String[] state(Map<String, String> r) {
        String kind = r.get("kind");
        if (kind.equals("driver_assigned") && !a(r, "source_time").isEmpty()) kind = "by_time";
        if ((kind.equals("driver_assigned") || kind.equals("car_at_place")) && !r.get("out").isEmpty()) kind = "outgoing";
        for (String[] s : rows("states")) if (s[0].equals(r.get("city")) && s[1].equals(kind)) return s;
        return new String[]{"", kind, "0", ""};
    }

    private static String[] car(Map<String, String> r) {
        List<String[]> cars = rows("cars").stream().filter(k -> k[0].equals(r.get("city"))).toList();
        return cars.get(num(r.get("id")) % cars.size());
    }

    private static double[] pickup(Map<String, String> r, String[] car) {
        return r.containsKey("lat") ? new double[]{dbl(r.get("lat")), dbl(r.get("lon"))} : new double[]{dbl(car[5]), dbl(car[6])};
    }

    /** The order's menu as its state allows: types 4 extend, 5-7 raise, 8 express, 9 cancel, 10 outgoing, 11 call, 12 rate. */
    private static List<String> menu(Map<String, String> r) {
        List<String> items = new ArrayList<>();
        if (r == null) return items;
        String kind = r.get("kind");
        if (kind.equals("new_order")) {
            items.add(o("title", "Продлить поиск машины", "type", 4, "action", "extend"));
            for (String[] u : rows("upcost"))
                if (num(u[5]) > 0 && !List.of(a(r, "order_params").split(";")).contains(u[0]))
                    items.add(o("title", u[2], "type", num(u[5]), "action", "upcost_" + u[0]));
        }
        if (kind.equals("car_at_place") && r.get("out").isEmpty()) items.add(o("title", "Выхожу", "type", 10, "action", "outgoing"));
        if (List.of("driver_assigned", "car_at_place", "client_inside").contains(kind))
            items.add(o("title", "Позвонить водителю", "type", 11, "action", ""));
        if (List.of("new_order", "driver_assigned", "car_at_place").contains(kind))
            items.add(o("title", "Отменить заказ", "type", 9, "action", "cancel"));
        if (kind.equals("finished") && r.get("rating").isEmpty()) items.add(o("title", "Оценить водителя", "type", 12, "action", ""));
        return items;
    }

    /** ChangeOrderstate: the app sends a menu item's action, or "cancel" / "outgoing" from its own menu. */
    private static String change(Map<String, String> r, String action) {
        if (r == null) return data(o("code", 1), o("message", "Заказ не найден"));
        String kind = r.get("kind");
        String done = null;
        if (action.equals("cancel") && List.of("new_order", "driver_assigned", "car_at_place").contains(kind)) {
            r.put("kind", "aborted");
            done = "Заказ отменён";
        } else if (action.equals("outgoing") && List.of("driver_assigned", "car_at_place").contains(kind)) {
            r.put("out", "1");
            done = "Водитель предупреждён, что Вы выходите";
        } else if (action.equals("extend") && kind.equals("new_order")) {
            done = "Поиск машины продлён";
        } else if (action.startsWith("upcost_") && kind.equals("new_order")) {
            String id = action.substring(7), params = a(r, "order_params");
            int add = cost(id, "upcost");
            if (add > 0 && !List.of(params.split(";")).contains(id)) {
                r.put("order_params", params.isEmpty() ? id : params + ";" + id);
                r.put("cost", String.valueOf(num(r.get("cost")) + add));
                done = "Стоимость заказа увеличена на " + add + " ₸";
            }
        }
        return done == null ? data(o("code", 2), o("message", "Сейчас это действие недоступно")) : data(o("code", 0), o("message", done));
    }

    // ---- payment: the gateway decides; unpaid unless a test installed a paying one.
    private String pay(String call, Map<String, String> q) {
        if (call.equals("cp_charge") && find(orders, a(q, "invoice_id")) == null)
            return data(o("success", 0), o("message", "Заказ для оплаты не найден"), o("threeds", 0, "PaReq", "", "TransactionId", "", "AcsUrl", ""));
        if (gateway.asks3ds(call, q)) {
            String tid = String.valueOf(++seq);
            pending3ds.put(tid, with(q, "call", call));
            return data(o("success", 0), o("message", "Требуется подтверждение 3-D Secure"), o("threeds", 1,
                    "PaReq", Base64.getEncoder().encodeToString(tid.getBytes(UTF_8)), "TransactionId", tid, "AcsUrl", "https://acs.example.com/3ds"));
        }
        if (gateway.pays(call, q)) return data(o("success", 1), o("message", paid(call, q)));
        return data(o("success", 0), o("message", "Платёж не проведён: платёжный сервис не подключён"),
                o("threeds", 0, "PaReq", "", "TransactionId", "", "AcsUrl", ""));
    }

    /** What a paid call does: binds the card, or marks the order paid (and binds the card if asked to remember it). */
    private String paid(String call, Map<String, String> q) {
        if (call.equals("cp_get_new_token") || a(q, "remember").equals("1") && !a(q, "ccp").isEmpty())
            cards.add(with(Map.of(), "id", String.valueOf(++seq), "phone", a(q, "account_id"), "mask", gateway.cardMask(a(q, "ccp"))));
        if (call.equals("cp_get_new_token")) return "Карта привязана";
        find(orders, a(q, "invoice_id")).put("paid", a(q, "amount"));
        return "Заказ № " + a(q, "invoice_id") + " оплачен: " + a(q, "amount") + " ₸";
    }

    // ---- state helpers
    private static Map<String, String> find(List<Map<String, String>> list, String id) {
        for (Map<String, String> r : list) if (r.get("id").equals(id)) return r;
        return null;
    }

    private static Map<String, String> with(Map<String, String> q, String... kv) {
        Map<String, String> m = new HashMap<>(q);
        for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
        return m;
    }

    private static String route(Map<String, String> t) {
        return List.of("address", "stop1", "stop2", "stop3", "addressdest").stream().map(k -> a(t, k))
                .filter(s -> !s.isEmpty()).collect(Collectors.joining(" → "));
    }

    private static LocalDateTime when(String sourceTime) {
        try {
            return LocalDateTime.parse(sourceTime, DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String a(Map<String, String> q, String k) { return q.getOrDefault(k, ""); }

    private static int num(String s) {
        try { return Integer.parseInt(s.trim()); } catch (NumberFormatException e) { return (int) dbl(s); }
    }

    private static double dbl(String s) {
        try { return Double.parseDouble(s.trim()); } catch (NumberFormatException e) { return 0; }
    }

    // ---- data file: sections [name], rows split by |, # comments
    private static Map<String, List<String[]>> load() {
        Map<String, List<String[]>> d = new HashMap<>();
        List<String[]> section = null;
        try (BufferedReader in = new BufferedReader(new InputStreamReader(StubServer.class.getResourceAsStream("server-data.txt"), UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                if (line.isBlank() || line.startsWith("#")) continue;
                if (line.startsWith("[")) d.put(line.substring(1, line.indexOf(']')), section = new ArrayList<>());
                else section.add(line.split("\\|", -1));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return d;
    }

    private static List<String[]> rows(String section) { return DATA.getOrDefault(section, List.of()); }

    /** The news of the city's server. */
    private static List<String[]> news(String city) { return rows("news").stream().filter(r -> r[0].equals(city)).toList(); }

    private static String val(String section, String key) {
        for (String[] r : rows(section)) if (r[0].equals(key)) return r[1];
        return "";
    }

    private static String[] city(String host) {
        for (String[] r : rows("cities")) if (r[2].equals(host)) return r;
        return rows("cities").get(0);
    }

    // ---- request parsing
    private static Map<String, String> query(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw != null)
            for (String kv : raw.split("&")) {
                int i = kv.indexOf('=');
                if (i > 0) m.put(kv.substring(0, i), dec(kv.substring(i + 1)));
            }
        return m;
    }

    private static String dec(String s) {
        try { return URLDecoder.decode(s, UTF_8); } catch (IllegalArgumentException e) { return s; }
    }

    private static final Pattern PAIR = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([^,}\\s]*))");

    /** The flat string/number fields of a JSON object. */
    private static Map<String, String> json(String body) {
        Map<String, String> m = new HashMap<>();
        for (Matcher x = PAIR.matcher(body); x.find(); ) m.put(unescape(x.group(1)), x.group(2) != null ? unescape(x.group(2)) : x.group(3));
        return m;
    }

    private static String unescape(String s) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c != '\\' || i + 1 == s.length()) { b.append(c); continue; }
            char e = s.charAt(++i);
            if (e == 'u' && i + 4 < s.length()) { b.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16)); i += 4; }
            else b.append(e == 'n' ? '\n' : e == 't' ? '\t' : e == 'r' ? '\r' : e == 'b' ? '\b' : e == 'f' ? '\f' : e);
        }
        return b.toString();
    }

    // ---- JSON text: o("k", v, ...) is an object; a String value is quoted, a List holds JSON texts, others as is
    private static String o(Object... kv) {
        StringJoiner j = new StringJoiner(",", "{", "}");
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            j.add(quote((String) kv[i]) + ":" + (v instanceof String s ? quote(s)
                    : v instanceof List<?> l ? l.stream().map(String::valueOf).collect(Collectors.joining(",", "[", "]")) : String.valueOf(v)));
        }
        return j.toString();
    }

    /** A JSON string; beyond ASCII as \\u escapes, so the app reads it whatever its default charset. */
    private static String quote(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray())
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 32 || c > 126) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        return b.append('"').toString();
    }

    private static String data(String... parts) { return o("data", List.of(parts)); }

    private static String list(String name, List<String> rows) { return data(o("count", rows.size()), o(name, rows)); }
}
