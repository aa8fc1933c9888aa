#!/usr/bin/env python3
"""Stand-in for the app's own backend and for Foursquare's venue search, which can't be had here.

One small HTTP server on localhost that keeps real state in memory (users and their sessions, venues,
reviews, likes, reports, uploaded photos), starts from stubs/seed.json and computes every reply from
that state and the request. It checks api_key, the client secret and Foursquare's client id and secret
against the values in the app's own string resources (src/main/res/values/config.xml).

    python3 stubs/server.py PORT [--latest-version V] [--hashtags TEXT] [--survey-url URL]
"""
import argparse, hashlib, json, math, os, re, secrets, struct, time, zlib
from email.parser import BytesParser
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

HERE = os.path.dirname(os.path.abspath(__file__))
CONFIG = open(os.path.join(HERE, "..", "src", "main", "res", "values", "config.xml"), encoding="utf-8").read()
RES = dict(re.findall(r'<string name="([a-z_]+)">([^<]*)</string>', CONFIG))
APP = "/api/%s/%s/" % (RES["app_type"], RES["app_identifier"])


def sha1(text):
    return hashlib.sha1(text.encode("utf-8")).hexdigest()


def png(colour, size=64):
    """A plain image of one colour, for the seeded photos."""
    raw = b"".join(b"\0" + bytes(colour) * size for _ in range(size))
    chunk = lambda t, d: struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d) & 0xFFFFFFFF)
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", size, size, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


class State:
    def __init__(self, seed, base):
        self.base = base
        self.users = {u["id"]: u for u in seed["users"]}
        self.categories = seed["categories"]
        self.venues = {v["id"]: dict(v) for v in seed["venues"]}
        self.places = seed["foursquare_places"]
        self.sessions = {}
        self.photos = {}
        self.reviews = {}
        for r in seed["reviews"]:
            review = dict(r, is_deleted=False, photo_id=None)
            if "photo_colour" in r:
                review["photo_id"] = self.add_photo(png(r["photo_colour"]), "image/png", r["created"])
            self.reviews[r["id"]] = review
        self.likes = {tuple(pair) for pair in seed["likes"]}  # (user_id, review_id)
        self.reports = []
        self.resets = []

    def add_photo(self, data, mime, created):
        photo_id = len(self.photos) + 1
        self.photos[photo_id] = {"id": photo_id, "data": data, "mime": mime, "created": created}
        return photo_id

    def photo_json(self, photo_id):
        p = self.photos[photo_id]
        url = "%s/photos/%d/" % (self.base, photo_id)
        return {"id": photo_id, "filename": "photo_%d" % photo_id, "flag": False, "foursquare": 0, "created": p["created"],
                "url": {size: url + size for size in ("thumb", "small", "medium", "large")}}

    def live_reviews(self, venue_id):
        return [r for r in self.reviews.values() if r["venue_id"] == venue_id and not r["is_deleted"]]

    def venue_json(self, venue):
        reviews = self.live_reviews(venue["id"])
        avg = lambda key: round(sum(r[key] for r in reviews) / len(reviews), 2) if reviews else None
        out = {k: venue.get(k) for k in ("id", "foursquare_id", "name", "latitude", "longitude", "address", "city",
                                         "state", "postcode", "country")}
        for n in range(1, 5):
            out["q%d_average" % n] = avg("q%d" % n)
        out["average_review"] = round(sum(out["q%d_average" % n] for n in range(1, 5)) / 4, 2) if reviews else None
        out["review_count"] = len(reviews)
        category = self.categories.get(venue.get("category"))
        return {"Venue": out, "Category": [category] if category else []}

    def review_json(self, review, asking_user):
        user = self.users[review["user_id"]]
        return {"Review": {"id": review["id"], "q1": review["q1"], "q2": review["q2"], "q3": review["q3"],
                           "q4": review["q4"], "review_text": review["review_text"], "created": review["created"],
                           "venue_id": review["venue_id"],
                           "like_count": sum(1 for like in self.likes if like[1] == review["id"]),
                           "liked": (asking_user, review["id"]) in self.likes, "is_deleted": review["is_deleted"]},
                "User": {k: user[k] for k in ("id", "username", "fullname", "photo")},
                "Photo": [self.photo_json(review["photo_id"])] if review["photo_id"] else []}


def ok(data):
    return {"meta": {"success": "true", "session_valid": "true"}, "data": data}


def fail(*errors, session_valid="true"):
    return {"meta": {"success": "false", "session_valid": session_valid}, "errors": list(errors)}


def distance(lat1, lng1, lat2, lng2):
    return math.hypot(lat1 - lat2, (lng1 - lng2) * math.cos(math.radians(lat1)))


class Handler(BaseHTTPRequestHandler):
    state = None
    settings = None

    def log_message(self, *args):
        pass

    def reply(self, body, status=200, mime="application/json"):
        data = body if isinstance(body, bytes) else json.dumps(body).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", mime)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        url = urlparse(self.path)
        self.route("GET", url.path, {k: v[0] for k, v in parse_qs(url.query).items()})

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        kind = self.headers.get("Content-Type", "")
        if kind.startswith("multipart/form-data"):
            message = BytesParser().parsebytes(b"Content-Type: " + kind.encode() + b"\r\n\r\n" + body)
            params = {}
            for part in message.get_payload():
                name = part.get_param("name", header="content-disposition")
                if part.get_filename():
                    params[name] = (part.get_payload(decode=True), part.get_content_type())
                else:
                    params[name] = part.get_payload(decode=True).decode("utf-8")
        elif kind.startswith("application/x-www-form-urlencoded"):  # AsyncHttpClient, when no file is attached
            params = {k: v[0] for k, v in parse_qs(body.decode("utf-8")).items()}
        else:
            params = json.loads(body or b"{}")
        self.route("POST", urlparse(self.path).path, params)

    def route(self, method, path, p):
        s = self.state
        with LOCK:
            if path.startswith("/photos/"):
                photo = s.photos.get(int(path.split("/")[2]))
                return self.reply(photo["data"], mime=photo["mime"]) if photo else self.reply(b"", 404, "text/plain")
            if path.startswith("/s/") or path.startswith("/survey"):
                return self.reply(PAGE % path.encode(), mime="text/html")
            if path == "/foursquare/v2/venues/search":
                return self.foursquare(p)
            if p.get("api_key") != RES["api_key"]:
                return self.reply(fail("Invalid API key."))
            handler = ROUTES.get((method, path))
            if handler is None:
                return self.reply(b"", 404, "text/plain")
            user_id = s.sessions.get(p.get("session_key"))
            if handler in NEEDS_SESSION and (user_id is None or str(user_id) != str(p.get("user_id"))):
                return self.reply(fail("Your session has expired.", session_valid="false"))
            self.reply(handler(self, p, user_id))

    def foursquare(self, p):
        if p.get("client_id") != RES["foursquare_api_client_id"] or p.get("client_secret") != RES["foursquare_api_client_secret"]:
            return self.reply({"meta": {"code": 401, "errorType": "invalid_auth"}}, 401)
        lat, lng = (float(x) for x in p.get("ll", "0,0").split(","))
        query = p.get("query", "").lower()
        places = sorted((v for v in self.state.places if query in v["name"].lower()),
                        key=lambda v: distance(lat, lng, v["lat"], v["lng"]))[:int(p.get("limit", 50))]
        venues = [{"id": v["id"], "name": v["name"], "location": {"lat": v["lat"], "lng": v["lng"],
                                                                  "formattedAddress": v["formattedAddress"]}} for v in places]
        self.reply({"meta": {"code": 200}, "response": {"venues": venues}})

    def login(self, p, _):
        user = next((u for u in self.state.users.values() if u["email"] == p.get("email")), None)
        if user is None or p.get("password") != sha1(user["password"] + RES["api_client_secret"]):
            return fail("Wrong email or password.")
        key = secrets.token_hex(16)
        self.state.sessions = {k: v for k, v in self.state.sessions.items() if v != user["id"]}
        self.state.sessions[key] = user["id"]
        return ok({"User": dict({k: user[k] for k in ("id", "username", "fullname", "photo")}, session_key=key)})

    def reset(self, p, _):
        if not any(u["email"] == p.get("email") for u in self.state.users.values()):
            return fail("No account uses that email address.")
        self.state.resets.append(p["email"])
        return ok({})

    def setup_check(self, p, _):
        data = {"share_hashtags": self.settings.hashtags, "android_latest_version": self.settings.latest_version}
        if self.settings.survey_url:
            data["survey_url"] = self.settings.survey_url
        return ok(data)

    def venues(self, p, _):
        lat, lng = float(p["lat"]), float(p["lng"])
        near = sorted((v for v in self.state.venues.values() if distance(lat, lng, v["latitude"], v["longitude"]) < 0.3),
                      key=lambda v: distance(lat, lng, v["latitude"], v["longitude"]))
        return ok([self.state.venue_json(v) for v in near[:20]])

    def venue(self, p, user_id):
        venue = self.state.venues.get(int(p["venue_id"]))
        if venue is None:
            return fail("Venue not found.")
        reviews = sorted(self.state.live_reviews(venue["id"]), key=lambda r: r["created"], reverse=True)
        return ok(dict(self.state.venue_json(venue), Review=[self.state.review_json(r, user_id) for r in reviews]))

    def venue_photos(self, p, _):
        reviews = self.state.live_reviews(int(p["venue_id"]))
        return ok([{"Photo": self.state.photo_json(r["photo_id"])} for r in reviews if r["photo_id"]])

    def user_profile(self, p, user_id):
        user = self.state.users.get(int(p["profile_id"]))
        if user is None:
            return fail("User not found.")
        reviews = sorted((r for r in self.state.reviews.values() if r["user_id"] == user["id"]),
                         key=lambda r: r["created"], reverse=True)
        live = [r for r in reviews if not r["is_deleted"]]
        feed = [dict(self.state.review_json(r, user_id), **self.state.venue_json(self.state.venues[r["venue_id"]]))
                for r in reviews]
        return ok({"User": {"id": user["id"], "username": user["username"], "reviews_posted_count": len(live),
                            "likes_received_count": sum(1 for like in self.state.likes
                                                        if like[1] in {r["id"] for r in live})},
                   "Review": feed})

    def review_or_fail(self, p):
        return self.state.reviews.get(int(p.get("review_id", 0)))

    def like(self, p, user_id):
        if self.review_or_fail(p) is None:
            return fail("Review not found.")
        self.state.likes.add((user_id, int(p["review_id"])))
        return ok({})

    def unlike(self, p, user_id):
        self.state.likes.discard((user_id, int(p.get("review_id", 0))))
        return ok({})

    def report(self, p, user_id):
        if self.review_or_fail(p) is None:
            return fail("Review not found.")
        self.state.reports.append({"review_id": int(p["review_id"]), "user_id": user_id, "text": p.get("report_text", "")})
        return ok({})

    def delete(self, p, user_id):
        review = self.review_or_fail(p)
        if review is None or review["user_id"] != user_id:
            return fail("You can only delete your own reviews.")
        review["is_deleted"] = True
        return ok({})

    def add_venue(self, p, _):
        if not p.get("name"):
            return fail("A venue needs a name.")
        place = next((v for v in self.state.places if v["id"] == p.get("foursquare_id")), None)
        venue = {"id": max(self.state.venues) + 1, "foursquare_id": p.get("foursquare_id"), "name": p["name"],
                 "latitude": float(p["latitude"]), "longitude": float(p["longitude"]),
                 "address": place["formattedAddress"][0] if place else None,
                 "city": place["formattedAddress"][1] if place and len(place["formattedAddress"]) > 1 else None,
                 "state": None, "postcode": None, "country": None, "category": None}
        self.state.venues[venue["id"]] = venue
        return ok({"Venue": self.state.venue_json(venue)["Venue"]})

    def review(self, p, user_id):
        venue_id = int(p["venue_id"])
        if venue_id not in self.state.venues:
            return fail("Venue not found.")
        created = time.strftime("%Y-%m-%d %H:%M:%S")
        photo_id = self.state.add_photo(*p["photo"], created) if isinstance(p.get("photo"), tuple) else None
        review = {"id": max(self.state.reviews, default=0) + 1, "venue_id": venue_id, "user_id": user_id,
                  "review_text": p.get("review_text", ""), "created": created, "is_deleted": False, "photo_id": photo_id}
        for n in range(1, 5):
            review["q%d" % n] = float(p.get("q%d" % n, 0))
        self.state.reviews[review["id"]] = review
        out = self.state.review_json(review, user_id)["Review"]
        out["share_link"] = "%s/s/review/%d" % (self.state.base, review["id"])
        return ok({"Review": out})

    def share(self, p, _):
        return ok({"share_link": "%s/s/%s/%s" % (self.state.base, p.get("share_type"), p.get("content_id"))})


PAGE = b"<html><body><h1>%s</h1><form action='/survey/formResponse'><input type='submit'></form></body></html>"
ROUTES = {("POST", "/api/auth/login/"): Handler.login, ("POST", "/api/auth/reset/"): Handler.reset,
          ("GET", "/api/%s/setup/" % RES["app_identifier"]): Handler.setup_check, ("GET", "/api/share/"): Handler.share,
          ("GET", APP + "venues/"): Handler.venues, ("GET", APP + "venue/"): Handler.venue,
          ("GET", APP + "venue_photos/"): Handler.venue_photos, ("GET", APP + "user_profile/"): Handler.user_profile,
          ("POST", APP + "like/"): Handler.like, ("POST", APP + "unlike/"): Handler.unlike,
          ("POST", APP + "report/"): Handler.report, ("POST", APP + "delete/"): Handler.delete,
          ("POST", APP + "add_venue/"): Handler.add_venue, ("POST", APP + "review/"): Handler.review}
NEEDS_SESSION = {Handler.venue, Handler.user_profile, Handler.like, Handler.unlike, Handler.report, Handler.delete,
                 Handler.add_venue, Handler.review}
LOCK = __import__("threading").Lock()

if __name__ == "__main__":
    args = argparse.ArgumentParser()
    args.add_argument("port", type=int)
    args.add_argument("--latest-version", default=RES["app_version"])
    args.add_argument("--hashtags", default="#venuereviews")
    args.add_argument("--survey-url")
    settings = args.parse_args()
    Handler.settings = settings
    Handler.state = State(json.load(open(os.path.join(HERE, "seed.json"), encoding="utf-8")),
                          "http://localhost:%d" % settings.port)
    server = ThreadingHTTPServer(("127.0.0.1", settings.port), Handler)
    print("backend stand-in on http://localhost:%d" % settings.port, flush=True)
    server.serve_forever()
