#!/usr/bin/env python3
"""Stand-in for the shop's back end (no real server can be had here): a small working replacement
of every endpoint that the technician app's TechApi/TechRepository call, with seeded shop data.
Passwords are checked, tokens issued, expired and rotated, and the state changes as the app posts.
Listens on 127.0.0.1 only.

    python3 stubs/server/stub_server.py [--port 8787] [--access-ttl 900] [--refresh-ttl 2592000]

--port 0 picks a free port; the first line printed is "listening on http://127.0.0.1:PORT".
"""
import argparse, base64, datetime, json, math, re, secrets, struct, threading, time, zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer


def png(rgb):
    """A small solid-colour PNG: the seeded photos."""
    raw = b"".join(b"\x00" + bytes(rgb) * 32 for _ in range(32))
    chunk = lambda t, d: struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", 32, 32, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


def iso(ts):
    return datetime.datetime.fromtimestamp(ts).astimezone().isoformat(timespec="seconds")


def vehicle(vid, year, make, model, color, vin, plate):
    return {"id": vid, "year": year, "make": make, "model": model, "color": color, "vin": vin,
            "licensePlate": plate, "photoUri": ""}


def phase(pid, job, invoice, emp, v, stage, order, status, before=False, after=False, approval=False,
          returned=None, completed=None, instructions="", notes=""):
    return {"phaseId": pid, "jobId": job, "invoiceNumber": invoice, "assignedTo": emp, "vehicle": v,
            "stageName": stage, "stageOrder": order, "status": status, "requireBefore": before,
            "requireAfter": after, "requiresApproval": approval, "returnedReason": returned,
            "completedAt": completed, "assignedAt": iso(time.time() - 86400) if emp else None,
            "instructions": instructions, "notes": notes, "photos": {"before": [], "after": []},
            "supervisorNotes": [], "parts": [], "receipts": [], "onFloor": False, "eta": None}


class Shop:
    def __init__(self, access_ttl, refresh_ttl):
        self.lock = threading.Lock()
        self.access_ttl, self.refresh_ttl = access_ttl, refresh_ttl
        self.access, self.refresh = {}, {}  # token -> (employeeId, expiresAt)
        self.files = {"seed-1.png": png((200, 60, 40))}
        self.shops = {"shop-1": {"geofence": {"lat": 40.7128, "lng": -74.0060, "radiusM": 150},
                                 "clockToken": "SHOP1-CLOCK-7F3A"},
                      "shop-2": {"geofence": None, "clockToken": "SHOP2-CLOCK-11B0"}}
        self.users = {
            "maria": {"password": "wrench123", "employeeId": "emp-1", "shopId": "shop-1", "role": "TECHNICIAN",
                      "firstName": "Maria", "lastName": "Lopez", "mustChangePassword": False},
            "luis": {"password": "temp123", "employeeId": "emp-2", "shopId": "shop-2", "role": "TECHNICIAN",
                     "firstName": "Luis", "lastName": "Ortega", "mustChangePassword": True},
        }
        now = time.time()
        camry = vehicle("veh-1", "2019", "Toyota", "Camry", "Silver", "4T1B11HK5KU123456", "KXT-4821")
        f150 = vehicle("veh-2", "2021", "Ford", "F-150", "Blue", "1FTEW1EP5MFA12345", "JRD-1190")
        civic = vehicle("veh-3", "2018", "Honda", "Civic", "Red", "2HGFC2F59JH512345", "LMN-3302")
        jeep = vehicle("veh-4", "2020", "Jeep", "Wrangler", "Black", "1C4HJXDG0LW123456", "PQR-7745")
        subaru = vehicle("veh-5", "2022", "Subaru", "Outback", "Green", "4S4BTANC3N3123456", "STU-5521")
        mazda = vehicle("veh-6", "2017", "Mazda", "CX-5", "White", "JM3KFBDL0H0123456", "VWX-8834")
        altima = vehicle("veh-7", "2020", "Nissan", "Altima", "Gray", "1N4BL4BV0LC123456", "YZA-2268")
        kia = vehicle("veh-8", "2019", "Kia", "Soul", "Orange", "KNDJP3A50K7123456", "BCD-6617")
        self.phases = {p["phaseId"]: p for p in [
            phase("ph-101", "job-1", "RO-5001", "emp-1", camry, "Body Repair", 2, "IN_PROGRESS", before=True,
                  after=True, approval=True, instructions="Replace the front bumper cover and align the fog lights.",
                  notes="Customer reports a rattle at the front."),
            phase("ph-102", "job-2", "RO-5002", "emp-1", f150, "Paint Prep", 3, "NOT_STARTED",
                  instructions="Sand and prime the tailgate."),
            phase("ph-103", "job-3", "RO-5003", "emp-1", civic, "Paint", 4, "AWAITING_APPROVAL", approval=True),
            phase("ph-104", "job-4", "RO-5004", "emp-1", jeep, "Body Repair", 2, "IN_PROGRESS",
                  returned="Gap at the left door is uneven, please re-align."),
            phase("ph-105", "job-5", "RO-5005", "emp-1", subaru, "Detailing", 6, "COMPLETED", completed=iso(now)),
            phase("ph-106", "job-6", "RO-5006", "emp-1", mazda, "Detailing", 6, "COMPLETED",
                  completed=iso(now - 3 * 86400)),
            phase("ph-107", "job-7", "RO-5007", None, altima, "Teardown", 1, "NOT_STARTED", before=True),
            phase("ph-108", "job-8", "RO-5008", "emp-2", kia, "Frame", 2, "IN_PROGRESS"),
        ]}
        self.phases["ph-101"]["photos"]["before"].append("/photos/seed-1.png")
        for pid, eta in (("ph-101", "Due Fri 4 PM"), ("ph-107", "Due Mon 10 AM"), ("ph-108", None)):
            self.phases[pid]["onFloor"], self.phases[pid]["eta"] = True, eta
        self.phases["ph-101"]["parts"].append({"id": "part-1", "name": "Front bumper cover", "number": "52119-06993",
                                               "quantity": 1, "status": "RECEIVED", "notes": ""})
        self.notifications = {"emp-1": [
            {"id": "n-3", "title": "Phase returned", "message": "Jeep Wrangler: gap at the left door.",
             "read": False, "createdAt": iso(now - 300)},
            {"id": "n-2", "title": "New assignment", "message": "Toyota Camry body repair is yours.",
             "read": False, "createdAt": iso(now - 3600)},
            {"id": "n-1", "title": "Welcome", "message": "Your account is ready.", "read": True,
             "createdAt": iso(now - 86400)}], "emp-2": []}
        self.punches = {}  # employeeId -> open clock-in time in ms, or absent
        self.issue_reports = []
        self.next_id = 1

    def new_id(self, prefix):
        self.next_id += 1
        return f"{prefix}-{self.next_id}"

    def issue(self, emp):
        access, refresh = secrets.token_hex(16), secrets.token_hex(24)
        self.access[access] = (emp, time.time() + self.access_ttl)
        self.refresh[refresh] = (emp, time.time() + self.refresh_ttl)
        return {"token": access, "refreshToken": refresh}

    def user_by_emp(self, emp):
        return next(u for u in self.users.values() if u["employeeId"] == emp)


class Fail(Exception):
    def __init__(self, code, message):
        super().__init__(message)
        self.code, self.message = code, message


def distance_m(lat1, lng1, lat2, lng2):
    p1, p2 = math.radians(lat1), math.radians(lat2)
    a = math.sin((p2 - p1) / 2) ** 2 + math.cos(p1) * math.cos(p2) * math.sin(math.radians(lng2 - lng1) / 2) ** 2
    return 2 * 6371000 * math.asin(math.sqrt(a))


def save_data_uri(shop, uri):
    m = re.match(r"data:image/([a-z]+);base64,(.+)$", uri or "", re.S)
    if not m:
        raise Fail(400, "Photos must be image data URIs")
    name = f"{shop.new_id('photo')}.{m.group(1).replace('jpeg', 'jpg')}"
    shop.files[name] = base64.b64decode(m.group(2))
    return f"/photos/{name}"


def phase_json(p, emp):
    out = {k: v for k, v in p.items() if k not in ("photos", "parts", "receipts", "onFloor", "eta")}
    out.update(beforePhotoCount=len(p["photos"]["before"]), afterPhotoCount=len(p["photos"]["after"]),
               beforePhotoUris=p["photos"]["before"], afterPhotoUris=p["photos"]["after"],
               assignedToMe=p["assignedTo"] == emp)
    return out


def handle(shop, method, path, body, emp):
    """Routes one authorised request; returns the JSON answer."""
    user = shop.user_by_emp(emp)

    def my_phase(pid):
        p = shop.phases.get(pid)
        if p is None:
            raise Fail(404, "Phase not found")
        if p["assignedTo"] != emp:
            raise Fail(403, "This phase is not assigned to you")
        return p

    m = re.fullmatch(r"/api/(?:mobile/technician|jobs)/phases/([\w-]+)(/.*)?", path)
    pid, rest = (m.group(1), m.group(2) or "") if m else (None, None)
    if method == "POST" and path == "/api/auth/change-password":
        if body.get("currentPassword") != user["password"]:
            raise Fail(400, "Current password is incorrect")
        if len(body.get("newPassword", "")) < 6:
            raise Fail(400, "New password must be at least 6 characters")
        user["password"], user["mustChangePassword"] = body["newPassword"], False
        return {"data": {"ok": True}}
    if method == "GET" and path == "/api/mobile/technician/jobs":
        return {"data": [phase_json(p, emp) for p in shop.phases.values() if p["assignedTo"] == emp]}
    if method == "GET" and path == "/api/mobile/technician/floor-vehicles":
        return {"data": [{"jobId": p["jobId"], "invoiceNumber": p["invoiceNumber"], "estimatedCompletion": p["eta"],
                          "vehicle": dict(p["vehicle"], vinLast4=p["vehicle"]["vin"][-4:]),
                          "currentPhase": {"phaseId": p["phaseId"], "stageName": p["stageName"],
                                           "status": p["status"], "assignedToMe": p["assignedTo"] == emp,
                                           "assigned": p["assignedTo"] is not None}}
                         for p in shop.phases.values() if p["onFloor"]]}
    if method == "PUT" and rest == "/assign":
        p = shop.phases.get(pid)
        if p is None:
            raise Fail(404, "Phase not found")
        if body.get("employeeId") != emp:
            raise Fail(403, "You can only assign yourself")
        if p["assignedTo"] not in (None, emp):
            other = shop.user_by_emp(p["assignedTo"])
            raise Fail(409, f"Already assigned to {other['firstName']} {other['lastName']}")
        p["assignedTo"], p["assignedAt"] = emp, iso(time.time())
        return {"data": phase_json(p, emp)}
    if method == "GET" and pid and rest == "":
        return {"data": phase_json(my_phase(pid), emp)}
    if method == "POST" and rest == "/complete":
        p = my_phase(pid)
        if p["status"] not in ("NOT_STARTED", "IN_PROGRESS"):
            raise Fail(409, f"Phase is {p['status']}")
        for kind in ("before", "after"):
            if p["require" + kind.title()] and not p["photos"][kind]:
                raise Fail(400, f"A {kind} photo is required")
        p["status"] = "AWAITING_APPROVAL" if p["requiresApproval"] else "COMPLETED"
        p["completedAt"], p["returnedReason"] = iso(time.time()), None
        if body.get("notes"):
            p["supervisorNotes"].append(body["notes"])
        return {"data": {"status": p["status"]}}
    if method == "POST" and rest == "/photos":
        p = my_phase(pid)
        if body.get("kind") not in ("before", "after"):
            raise Fail(400, "kind must be before or after")
        uris = [save_data_uri(shop, u) for u in body.get("photoUris", [])]
        if not uris:
            raise Fail(400, "No photos")
        p["photos"][body["kind"]].extend(uris)
        if p["status"] == "NOT_STARTED":
            p["status"] = "IN_PROGRESS"
        return {"data": {"photoUris": uris}}
    if method == "POST" and rest == "/note":
        p = my_phase(pid)
        if not str(body.get("note", "")).strip():
            raise Fail(400, "Note is empty")
        p["supervisorNotes"].append(body["note"])
        return {"data": {"notes": p["supervisorNotes"]}}
    if method == "GET" and rest == "/parts":
        p = my_phase(pid)
        open_phase = p["status"] in ("NOT_STARTED", "IN_PROGRESS")
        return {"data": {"vehicleLabel": f"{p['vehicle']['year']} {p['vehicle']['make']} {p['vehicle']['model']}",
                         "canLog": open_phase, "canReceipt": open_phase, "canNote": True,
                         "parts": p["parts"], "receipts": p["receipts"]}}
    if method == "POST" and rest == "/parts":
        p = my_phase(pid)
        name, qty = str(body.get("partName", "")).strip(), body.get("quantity")
        if not name:
            raise Fail(400, "Part name is required")
        if not isinstance(qty, int) or qty < 1:
            raise Fail(400, "Quantity must be a whole number of at least 1")
        p["parts"].append({"id": shop.new_id("part"), "name": name, "number": body.get("partNumber", ""),
                           "quantity": qty, "status": "RECEIVED" if body.get("received") else "ORDERED",
                           "notes": body.get("note", "")})
        return {"data": p["parts"][-1]}
    if method == "POST" and rest == "/parts/receipt":
        p = my_phase(pid)
        p["receipts"].append({"image": save_data_uri(shop, body.get("imageDataUri")),
                              "vendor": body.get("vendor", ""), "note": body.get("note", "")})
        return {"data": p["receipts"][-1]}
    if path == "/api/issue-reports":
        if method == "GET":
            return {"data": [r for r in shop.issue_reports if r["employeeId"] == emp]}
        types = {"ADDITIONAL_DAMAGE", "INCORRECT_PART", "MISSING_PART", "DAMAGED_PART", "SAFETY",
                 "PROCEDURE_QUESTION", "SUPERVISOR_REVIEW", "CALIBRATION"}
        if body.get("type") not in types:
            raise Fail(400, "Unknown issue type")
        if not str(body.get("description", "")).strip():
            raise Fail(400, "Description is required")
        report = {k: body[k] for k in ("type", "description", "jobId", "phaseId", "vehicleId") if k in body}
        report.update(id=shop.new_id("issue"), employeeId=emp)
        if "photoUris" in body:
            report["photoUris"] = [save_data_uri(shop, u) for u in body["photoUris"]]
        shop.issue_reports.append(report)
        return {"data": report}
    if method == "GET" and path == "/api/notifications":
        return {"data": shop.notifications.get(emp, [])}
    m = re.fullmatch(r"/api/notifications/([\w-]+)/read", path)
    if method == "POST" and m:
        n = next((n for n in shop.notifications.get(emp, []) if n["id"] == m.group(1)), None)
        if n is None:
            raise Fail(404, "Notification not found")
        n["read"] = True
        return {"data": n}
    if path == "/api/mobile/technician/clock":
        geo = shop.shops[user["shopId"]]["geofence"]
        if method == "GET":
            since = shop.punches.get(emp)
            return {"data": {"clockedIn": since is not None, "open": {"clockInAt": since} if since else None,
                             "geofence": {"configured": geo is not None, "radiusM": geo["radiusM"] if geo else 0}}}
        if geo is None:
            raise Fail(409, "Your shop has not set its time-clock location")
        if body.get("token") != shop.shops[user["shopId"]]["clockToken"]:
            raise Fail(400, "This is not your shop's time clock code")
        d = distance_m(float(body.get("lat", 0)), float(body.get("lng", 0)), geo["lat"], geo["lng"])
        if d > geo["radiusM"]:
            raise Fail(403, f"You are {round(d)} m from the shop; punches are allowed within {geo['radiusM']} m")
        now = int(time.time() * 1000)
        action = "OUT" if emp in shop.punches else "IN"
        if action == "OUT":
            del shop.punches[emp]
        else:
            shop.punches[emp] = now
        return {"data": {"action": action, "at": now, "distanceM": round(d)}}
    raise Fail(404, f"No route for {method} {path}")


class Handler(BaseHTTPRequestHandler):
    shop: Shop = None

    def log_message(self, *args):
        pass

    def reply(self, code, payload, ctype="application/json"):
        data = payload if isinstance(payload, bytes) else json.dumps(payload).encode()
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def serve(self, method):
        shop = self.shop
        try:
            length = int(self.headers.get("Content-Length") or 0)
            body = json.loads(self.rfile.read(length) or b"{}") if length else {}
            with shop.lock:
                if method == "GET" and self.path.startswith("/photos/"):
                    data = shop.files.get(self.path[len("/photos/"):])
                    if data is None:
                        raise Fail(404, "No such photo")
                    return self.reply(200, data, "image/png" if self.path.endswith(".png") else "image/jpeg")
                if method == "POST" and self.path == "/api/auth/login":
                    u = shop.users.get(str(body.get("username", "")).strip().lower())
                    if u is None or u["password"] != body.get("password"):
                        raise Fail(401, "Invalid username or password")
                    return self.reply(200, {"data": dict(shop.issue(u["employeeId"]), **{
                        k: u[k] for k in ("employeeId", "shopId", "role", "firstName", "lastName", "mustChangePassword")})})
                if method == "POST" and self.path == "/api/auth/refresh":
                    emp, exp = shop.refresh.pop(body.get("refreshToken"), (None, 0))
                    if emp is None or exp < time.time():
                        raise Fail(401, "Refresh token is invalid or expired")
                    return self.reply(200, {"data": shop.issue(emp)})
                auth = self.headers.get("Authorization", "")
                emp, exp = shop.access.get(auth[7:], (None, 0)) if auth.startswith("Bearer ") else (None, 0)
                if emp is None or exp < time.time():
                    raise Fail(401, "Access token is invalid or expired")
                self.reply(200, handle(shop, method, self.path, body, emp))
        except Fail as f:
            self.reply(f.code, {"error": f.message})
        except (ValueError, KeyError, TypeError) as e:
            self.reply(400, {"error": f"Bad request: {e}"})

    def do_GET(self):
        self.serve("GET")

    def do_POST(self):
        self.serve("POST")

    def do_PUT(self):
        self.serve("PUT")


def main():
    ap = argparse.ArgumentParser(description=__doc__.split("\n")[0])
    ap.add_argument("--port", type=int, default=8787)
    ap.add_argument("--access-ttl", type=float, default=900)
    ap.add_argument("--refresh-ttl", type=float, default=30 * 86400)
    args = ap.parse_args()
    Handler.shop = Shop(args.access_ttl, args.refresh_ttl)
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print(f"listening on http://127.0.0.1:{server.server_address[1]}", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
