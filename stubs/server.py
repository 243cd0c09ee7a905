#!/usr/bin/env python3
# A small stand-in for the shop's REST server, for runs and tests of the cashier app.
# Python 3 standard library only. It answers every endpoint the app's ApiClient calls, in the
# app's envelope {success, code, message, data, server_time}, keeps its state in memory
# (optionally in a JSON file given by --state) and computes every answer from that state.
#
#   python3 stubs/server.py [--port 8765] [--seed stubs/seed.json] [--state FILE] [--token-ttl S]
#
# Listens on 127.0.0.1 only and prints "listening on 127.0.0.1:PORT" once ready (--port 0 picks
# a free port). Point the app at it with -Dpelleria.api.base=http://127.0.0.1:PORT/api/offline/
# and -Dpelleria.web.base=http://127.0.0.1:PORT (the web address PO pick-up proofs are under).
import argparse
import base64
import copy
import hashlib
import json
import os
import secrets
import struct
import sys
import threading
import time
import zlib
from datetime import datetime, timedelta, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

WIB = timezone(timedelta(hours=7))           # the app reads server times as WIB
URL_FIELDS = {"logo_url", "qris_image", "image_url", "full_image_url", "app_logo_url"}
NONCASH = ("qris", "transfer")
KAS_AUTO_NOTE = "Ditutup otomatis: sesi ganda (satu kas per toko)"


def now_str():
    return datetime.now(WIB).strftime("%Y-%m-%d %H:%M:%S")


def money(x):
    """Whole amounts go out as integers, others as floats (both decode into Double)."""
    x = float(x or 0)
    return int(x) if x.is_integer() else round(x, 2)


def unique_for(method, raw):
    """Unique code: QRIS/transfer only, 0..99 (the app's PoMath.uniqueFor)."""
    return max(0, min(99, int(raw or 0))) if method in NONCASH else 0


def digest(obj):
    return hashlib.sha1(json.dumps(obj, sort_keys=True, ensure_ascii=False).encode()).hexdigest()


def pick(d, *names, default=None):
    """First present, non-null key of d (bodies are read leniently: snake_case or camelCase)."""
    for n in names:
        if d.get(n) is not None:
            return d[n]
    return default


def png(rgb, size=32):
    """A plain square PNG, for the logo/QRIS/product image URLs."""
    raw = b"".join(b"\x00" + bytes(rgb) * size for _ in range(size))
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", size, size, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


class ApiError(Exception):
    def __init__(self, http, code, message):
        super().__init__(message)
        self.http, self.code, self.message = http, code, message


class Reject(Exception):
    """A per-item refusal: becomes {"status": "rejected", "code", "message"} in a result list."""
    def __init__(self, code, message):
        super().__init__(message)
        self.code, self.message = code, message


class Shop:
    def __init__(self, seed, state_path=None, token_ttl=86400):
        self.lock = threading.RLock()
        self.state_path, self.token_ttl = state_path, token_ttl
        if state_path and os.path.exists(state_path):
            with open(state_path, encoding="utf-8") as f:
                self.s = json.load(f)
        else:
            self.s = self.fresh(seed)

    # ---------- state ----------
    @staticmethod
    def fresh(seed):
        s = copy.deepcopy(seed)
        for p in s["products"]:
            p.setdefault("variants", [])
            p["stock"] = int(p.get("stock", 0))
            for v in p["variants"]:
                v["stock"] = int(v.get("stock", 0))
        for c in s.get("coupons", []):
            c.setdefault("used_count", 0)
        kas = s.pop("kas", [])      # a seed may start with kas sessions (e.g. one already open)
        s.update(tokens={}, login_failures={}, sales=[], returs=[], pos=[], done={}, receipts=[], uploads={},
                 seq={"kas": 300 + len(kas)})
        s["kas"] = [dict(dict(id=i, user_id=1, opened_by="Kasir", opening_notes="", status="open", closed_at=None,
                              closing_balance=None, closing_notes=None, summary_json=None, closed_by=None,
                              entries=[], device_id="seed"), **k) for i, k in enumerate(kas, 301)]
        for key, empty in (("customers", []), ("categories", []), ("coupons", []), ("bundles", {}),
                           ("features", {}), ("branding", {})):
            s.setdefault(key, empty)
        s["online_orders"] = [Shop.fill_order(s, o) for o in s.get("online_orders", [])]
        return s

    @staticmethod
    def fill_order(s, o):
        """Seed orders name their items by product/variant; names, prices and totals come from the catalog."""
        items, sub = [], 0.0
        for it in o.get("items", []):
            p = next(x for x in s["products"] if x["id"] == it["product_id"])
            v = next((x for x in p["variants"] if x["id"] == it.get("variant_id")), None)
            price = float(it.get("price", (v or p)["price"]))
            items.append(dict(product_id=p["id"], variant_id=v and v["id"], name=p["name"],
                              variant_name=v["name"] if v else "", qty=int(it["qty"]), price=price,
                              subtotal=price * int(it["qty"])))
            sub += price * int(it["qty"])
        t = now_str()
        disc = float(o.get("discount", 0))
        return dict(o, items=items, subtotal=sub, discount=disc, total=max(0.0, sub - disc),
                    status=o.get("status", "pending"), created_at=o.get("created_at", t),
                    updated_at=o.get("updated_at", t), invoice_no="", customer_note=o.get("customer_note", ""))

    def save(self):
        if self.state_path:
            tmp = self.state_path + ".tmp"
            with open(tmp, "w", encoding="utf-8") as f:
                json.dump(self.s, f, ensure_ascii=False)
            os.replace(tmp, self.state_path)

    def next_no(self, prefix):
        day = datetime.now(WIB).strftime("%Y%m%d")
        key = prefix + day
        self.s["seq"][key] = self.s["seq"].get(key, 0) + 1
        return "%s-%s-%04d" % (prefix, day, self.s["seq"][key])

    def next_id(self, kind, start):
        self.s["seq"][kind] = self.s["seq"].get(kind, start) + 1
        return self.s["seq"][kind]

    # ---------- catalog lookups ----------
    def product(self, pid):
        return next((p for p in self.s["products"] if p["id"] == pid), None)

    def unit(self, pid, vid):
        """(product, variant-or-None, holder of the stock) or a Reject."""
        p = self.product(pid)
        if p is None:
            raise Reject("unknown_product", "Produk #%s tidak ada di server" % pid)
        if vid is not None:
            v = next((x for x in p["variants"] if x["id"] == vid), None)
            if v is None:
                raise Reject("unknown_variant", "Varian #%s dari %s tidak ada di server" % (vid, p["name"]))
            return p, v, v
        if p["variants"]:
            raise Reject("unknown_variant", "%s harus dipilih variannya" % p["name"])
        return p, None, p

    @staticmethod
    def needs(items):
        """{(product_id, variant_id): total qty} of item rows."""
        out = {}
        for i in items:
            key = (i["product_id"], i["variant_id"])
            out[key] = out.get(key, 0) + i["qty"]
        return out

    def label(self, p, v):
        return p["name"] + (" — " + v["name"] if v else "")

    def take_stock(self, needs, verb="dijual"):
        """needs: {(pid, vid): qty}. Checks all first (raises Reject), then takes all off."""
        holders = []
        for (pid, vid), qty in needs.items():
            p, v, h = self.unit(pid, vid)
            if h["stock"] < qty:
                raise Reject("insufficient_stock", "Stok %s tidak cukup (tersedia %d, %s %d)"
                             % (self.label(p, v), h["stock"], verb, qty))
            holders.append((h, qty))
        for h, qty in holders:
            h["stock"] -= qty

    def use_coupon(self, cid, code, warnings):
        c = next((c for c in self.s.get("coupons", []) if (cid and c["id"] == cid) or
                  (code and c["code"].upper() == str(code).upper())), None)
        if c is None:
            warnings.append("coupon_unknown:%s" % (code or cid))
            return
        if c.get("quota") is not None and c["used_count"] >= c["quota"]:
            warnings.append("coupon_quota_exceeded:%s" % c["code"])
        c["used_count"] += 1

    def add_customer(self, name, phone):
        name, phone = (name or "").strip(), "".join(ch for ch in (phone or "") if ch.isdigit())
        if not name and not phone:
            return
        for c in self.s["customers"]:
            if (phone and c["phone"] == phone) or (not phone and c["name"].lower() == name.lower()):
                c["name"] = name or c["name"]
                return
        self.s["customers"].append(dict(id=self.next_id("customer", 100), name=name, phone=phone))

    def upload(self, data, tag):
        """Keeps a proof image (base64, optionally a data: URL) and gives back its URL path."""
        if not data:
            return ""
        name = "%s-%s.jpg" % (tag, secrets.token_hex(4))
        self.s["uploads"][name] = data.split(",", 1)[1] if data.startswith("data:") else data
        return "/uploads/" + name

    # ---------- auth ----------
    def auth(self, headers):
        tok = headers.get("X-KK-Token") or ""
        h = headers.get("Authorization") or ""
        if not tok and h.startswith("Bearer "):
            tok = h[7:].strip()
        t = self.s["tokens"].get(tok) if tok else None
        if t is None:
            raise ApiError(401, "unauthorized", "Sesi tidak valid. Silakan login ulang.")
        if t["expires"] < time.time():
            del self.s["tokens"][tok]
            raise ApiError(401, "token_expired", "Sesi berakhir. Silakan login ulang.")
        user = next(u for u in self.s["users"] if u["id"] == t["user_id"])
        return dict(t, token=tok, user=user)

    def login(self, ctx, q, b):
        username = str(pick(b, "username", default="")).strip().lower()
        password = str(pick(b, "password", default=""))
        fails = [t for t in self.s["login_failures"].get(username, []) if t > time.time() - 900]
        if len(fails) >= 5:
            raise ApiError(429, "rate_limited", "Terlalu banyak percobaan. Coba lagi 15 menit lagi.")
        user = next((u for u in self.s["users"] if u["username"].lower() == username), None)
        if user is None or user["password"] != password:
            self.s["login_failures"][username] = fails + [time.time()]
            raise ApiError(401, "invalid_credentials", "Username atau password salah.")
        self.s["login_failures"].pop(username, None)
        store = self.s["store"]
        sid = pick(b, "store_id", "storeId")
        if sid not in (None, 0, store["store_id"]):
            raise ApiError(403, "store_forbidden", "Akun ini tidak punya akses ke toko tersebut.")
        token = secrets.token_hex(24)
        exp = time.time() + self.token_ttl
        self.s["tokens"][token] = dict(user_id=user["id"], expires=exp,
                                       device_id=str(pick(b, "device_id", "deviceId", default="")),
                                       device_name=str(pick(b, "device_name", "deviceName", default="")))
        return dict(token=token, expires_at=datetime.fromtimestamp(exp, WIB).strftime("%Y-%m-%d %H:%M:%S"),
                    user={k: user[k] for k in ("id", "name", "email", "role")},
                    store=self.s["store"],
                    stores=[dict(id=store["store_id"], name=store["name"], slug=store["slug"])],
                    features=self.s["features"])

    def logout(self, ctx, q, b):
        self.s["tokens"].pop(ctx["token"], None)
        return {}

    # ---------- catalog ----------
    def catalog(self):
        products = []
        for p in self.s["products"]:
            variants = [dict(id=v["id"], name=v["name"], price=money(v["price"]), stock=v["stock"],
                             barcode=v.get("barcode"), image_url=v.get("image_url")) for v in p["variants"]]
            bundle = str(p["id"]) in self.s.get("bundles", {})
            products.append(dict(
                id=p["id"], name=p["name"], price=money(p["price"]),
                stock=sum(v["stock"] for v in p["variants"]) if p["variants"] else p["stock"],
                emoji=p.get("emoji"), image_url=p.get("image_url"), full_image_url=p.get("full_image_url"),
                unit=p.get("unit"), barcode=p.get("barcode"), min_stock=p.get("min_stock", 0),
                category_id=p.get("category_id"), has_variants=bool(variants), is_bundle=bundle,
                variants=variants))
        bundles = {}
        for key, groups in self.s.get("bundles", {}).items():
            out = []
            for g in groups:
                pool = []
                for opt in g["pool"]:
                    p = self.product(opt["product_id"])
                    v = next((x for x in p["variants"] if x["id"] == opt.get("variant_id")), None)
                    pool.append(dict(product_id=p["id"], variant_id=v and v["id"], product_name=p["name"],
                                     variant_name=v["name"] if v else "", emoji=p.get("emoji")))
                out.append(dict(id=g["id"], group_name=g["group_name"], total_qty=int(g["total_qty"]),
                                bundle_variant_id=g.get("bundle_variant_id"), pool=pool))
            bundles[key] = out
        coupons = []
        for c in self.s.get("coupons", []):
            p = self.product(c.get("product_id")) if c.get("product_id") else None
            v = next((x for x in p["variants"] if x["id"] == c.get("variant_id")), None) if p else None
            coupons.append(dict(c, min_purchase=money(c.get("min_purchase", 0)), value=money(c["value"]),
                                max_discount=c.get("max_discount"), quota=c.get("quota"),
                                valid_from=c.get("valid_from"), valid_until=c.get("valid_until"),
                                product_id=c.get("product_id"), variant_id=c.get("variant_id"),
                                product_name=p["name"] if p else "", variant_name=v["name"] if v else ""))
        return dict(categories=self.s["categories"], products=products, bundles=bundles, coupons=coupons)

    def pull(self, ctx, q, b):
        cat = self.catalog()
        h = digest(cat)
        head = dict(hash=h, generated_at=now_str(), settings=self.s["store"], features=self.s["features"])
        if q.get("hash") == h:
            return dict(head, changed=False)
        return dict(head, changed=True, **cat)

    def batch(self, queue, rows, fn, ctx):
        """One result per pushed row, matched by client_uuid. A uuid already applied answers
        "duplicate" with its first result; a Reject answers "rejected" with its code and message.
        queue=None (kas) keeps no memory: the same session is pushed again after every change."""
        done, out = self.s["done"].setdefault(queue or "-", {}), []
        for row in rows or []:
            uuid = str(row.get("client_uuid") or "")
            head = dict(client_uuid=uuid, **({"op": row["op"]} if "op" in row else {}))
            if queue and uuid in done:
                out.append(dict(done[uuid], status="duplicate"))
                continue
            try:
                if not uuid:
                    raise Reject("invalid", "client_uuid kosong")
                res = {**head, "status": "synced", **fn(ctx, uuid, row)}
                if queue:
                    done[uuid] = res
            except Reject as e:
                res = dict(head, status="rejected", code=e.code, message=e.message)
            out.append(res)
        return dict(results=out)

    # ---------- sales ----------
    def push(self, ctx, q, b):
        return self.batch("push", b.get("transactions"), self.sale, ctx)

    def sale(self, ctx, uuid, t):
        items, needs, warnings = [], {}, []
        lines = t.get("items") or []
        if not lines:
            raise Reject("empty", "Transaksi tanpa barang")
        for it in lines:
            pid, vid, qty = it.get("product_id"), it.get("variant_id"), it.get("qty")
            if not isinstance(qty, int) or qty <= 0:
                raise Reject("invalid_qty", "Jumlah barang #%s tidak valid" % pid)
            price = float(it.get("price", 0))
            sels = it.get("bundle_selections") or []
            if it.get("is_bundle") or sels:
                p = self.product(pid)
                groups = self.s.get("bundles", {}).get(str(pid))
                if p is None or groups is None:
                    raise Reject("unknown_product", "Paket #%s tidak ada di server" % pid)
                pool = {(o["product_id"], o.get("variant_id")) for g in groups for o in g["pool"]}
                if not sels:
                    raise Reject("bad_bundle", "Isi paket %s belum dipilih" % p["name"])
                for sel in sels:
                    key = (sel.get("pid"), sel.get("vid"))
                    if key not in pool:
                        raise Reject("bad_bundle", "Pilihan #%s bukan isi paket %s" % (key[0], p["name"]))
                    self.unit(*key)
                    needs[key] = needs.get(key, 0) + int(sel.get("qty", 1)) * qty
                v = None
            else:
                p, v, h = self.unit(pid, vid)
                needs[(pid, vid)] = needs.get((pid, vid), 0) + qty
                if abs(price - float((v or p)["price"])) >= 0.5:
                    warnings.append("price_changed:%s" % self.label(p, v))
            items.append(dict(product_id=pid, variant_id=vid, name=p["name"], variant_name=v["name"] if v else "",
                              qty=qty, price=price, subtotal=price * qty, bundle_selections=sels))
        self.take_stock(needs)
        method = str(t.get("method") or "cash")
        subtotal = sum(i["subtotal"] for i in items)
        discount = min(subtotal, float(t.get("discount") or 0) + float(t.get("coupon_discount") or 0))
        unique = unique_for(method, t.get("unique_code"))
        total = max(0.0, subtotal - discount + unique)
        paid = float(t.get("paid") or 0) if method == "cash" else total
        if method == "cash" and paid + 0.5 < total:
            warnings.append("underpaid:%s" % money(total - paid))
        if t.get("coupon_id") or t.get("coupon_code"):
            self.use_coupon(t.get("coupon_id"), t.get("coupon_code"), warnings)
        self.add_customer(t.get("customer_name"), t.get("customer_phone"))
        sale = dict(id=self.next_id("sale", 1000), client_uuid=uuid, invoice_no=self.next_no("INV"),
                    client_invoice=str(t.get("invoice_no") or ""), created_at=str(t.get("created_at") or now_str()),
                    method=method, subtotal=subtotal, discount=discount, unique_code=unique, total=total,
                    paid=paid, change=max(0.0, paid - total), customer_name=t.get("customer_name") or "",
                    customer_phone=t.get("customer_phone") or "", user_id=ctx["user"]["id"],
                    user_name=ctx["user"]["name"], device_id=ctx["device_id"], items=items,
                    proof=self.upload(t.get("proof_image"), "sale"), warnings=warnings)
        self.s["sales"].append(sale)
        return dict(invoice_no=sale["invoice_no"], trx_id=sale["id"], warnings=warnings)

    # ---------- returs ----------
    def find_sale(self, ref):
        return next((x for x in self.s["sales"] if ref and ref in (x["client_uuid"], x["invoice_no"],
                                                                     x["client_invoice"])), None)

    def returned(self, sale):
        return self.needs([i for r in self.s["returs"] if r["sale_id"] == sale["id"] for i in r["items"]])

    def retur_push(self, ctx, q, b):
        return self.batch("retur", b.get("returs"), self.retur, ctx)

    def retur(self, ctx, uuid, r):
        sale = self.find_sale(r.get("ref_uuid")) or self.find_sale(r.get("ref_invoice"))
        if sale is None:
            raise Reject("sale_not_found", "Nota asal %s tidak ada di server" % r.get("ref_invoice"))
        if not r.get("items"):
            raise Reject("empty", "Retur tanpa barang")
        sold, done, want, items = self.needs(sale["items"]), self.returned(sale), {}, []
        for it in r["items"]:
            key, qty = (it.get("product_id"), it.get("variant_id")), it.get("qty")
            if not isinstance(qty, int) or qty <= 0:
                raise Reject("invalid_qty", "Jumlah retur tidak valid")
            if key not in sold:
                raise Reject("item_not_in_sale", "Barang #%s tidak ada di nota %s" % (key[0], sale["invoice_no"]))
            want[key] = want.get(key, 0) + qty
            if want[key] > sold[key] - done.get(key, 0):
                raise Reject("qty_exceeds", "Retur melebihi sisa (terjual %d, sudah diretur %d)"
                             % (sold[key], done.get(key, 0)))
            line = next(i for i in sale["items"] if (i["product_id"], i["variant_id"]) == key)
            items.append(dict(product_id=key[0], variant_id=key[1], qty=qty, price=float(it.get("price", line["price"])),
                              return_to_stock=bool(it.get("return_to_stock")), name=line["name"],
                              variant_name=line["variant_name"]))
        for i in items:
            if i["return_to_stock"]:
                self.unit(i["product_id"], i["variant_id"])[2]["stock"] += i["qty"]
        ret = dict(id=self.next_id("retur", 5000), client_uuid=uuid, invoice_no=self.next_no("RTR"),
                   client_invoice=str(r.get("invoice_no") or ""), sale_id=sale["id"],
                   created_at=str(r.get("created_at") or now_str()), reason=r.get("reason") or "",
                   method=sale["method"], total=sum(i["qty"] * i["price"] for i in items),
                   user_name=ctx["user"]["name"], device_id=ctx["device_id"], items=items)
        self.s["returs"].append(ret)
        return dict(invoice_no=ret["invoice_no"], trx_id=ret["id"])

    def retur_status(self, ctx, q, b):
        statuses = []
        for inv in [x for x in (q.get("invoices") or "").split(",") if x.strip()]:
            sale = self.find_sale(inv.strip())
            if sale is None:
                continue
            rs = [r for r in self.s["returs"] if r["sale_id"] == sale["id"]]
            statuses.append(dict(
                invoice_no=inv.strip(), returned_total=money(sum(r["total"] for r in rs)),
                returs=[dict(invoice_no=r["invoice_no"], total=money(r["total"]), at=r["created_at"],
                             method=r["method"], by=r["user_name"]) for r in rs],
                items=[dict(product_id=k[0], variant_id=k[1], qty=n) for k, n in self.returned(sale).items()]))
        return dict(statuses=statuses)

    # ---------- stock count ----------
    def opname_push(self, ctx, q, b):
        return self.batch("opname", b.get("opnames"), self.opname, ctx)

    def opname(self, ctx, uuid, o):
        """Each known line sets its stock to the count; unknown lines are skipped with a warning."""
        plan, items, warnings = [], [], []
        for it in o.get("items") or []:
            pid, vid, n = it.get("product_id"), it.get("variant_id"), it.get("counted")
            try:
                if not isinstance(n, int) or n < 0:
                    raise Reject("invalid_count", "Jumlah hitung tidak valid")
                plan.append((self.unit(pid, vid)[2], n))
                items.append(dict(product_id=pid, variant_id=vid, status="applied", before=plan[-1][0]["stock"],
                                  after=n, diff=n - plan[-1][0]["stock"]))
            except Reject as e:
                warnings.append("%s:%s%s" % (e.code, pid, "/%s" % vid if vid else ""))
                items.append(dict(product_id=pid, variant_id=vid, status="skipped", diff=0))
        if not plan:
            raise Reject("nothing_applied", "Tidak ada barang opname yang dikenal server")
        for h, n in plan:
            h["stock"] = n
        return dict(applied=len(plan), items=items, warnings=warnings)

    # ---------- kas (cash drawer) ----------
    def kas_by_uuid(self, uuid):
        return next((k for k in self.s["kas"] if k["client_uuid"] == uuid), None)

    def kas_open(self):
        """Open sessions, latest first: the latest is the store's kas, older ones are leftovers."""
        return sorted([k for k in self.s["kas"] if k["status"] == "open"], key=lambda k: k["opened_at"], reverse=True)

    def kas_push(self, ctx, q, b):
        sessions = b.get("sessions")
        if sessions is None:     # the request DTO's key is not fixed yet: take the list it holds
            sessions = next((v for v in b.values() if isinstance(v, list)), [])
        return self.batch(None, sessions, self.kas_one, ctx)

    def kas_one(self, ctx, uuid, s):
        for e in s.get("entries") or []:
            if e.get("type") not in ("in", "out") or float(e.get("amount") or 0) <= 0:
                raise Reject("invalid_entry", "Entri kas tidak valid (%s)" % e.get("client_uuid"))
        closing = s.get("status") == "closed"
        cur, warnings = self.kas_by_uuid(uuid), []
        if cur is None:
            others = self.kas_open()
            if not closing and others:
                o = others[0]
                return dict(status="conflict", existing_uuid=o["client_uuid"],
                            code="kas_already_open",
                            message="Kas toko sudah dibuka oleh %s sejak %s" % (o["opened_by"], o["opened_at"]))
            user = next((u for u in self.s["users"] if u["id"] == s.get("user_id")), ctx["user"])
            cur = dict(id=self.next_id("kas", 300), client_uuid=uuid, user_id=user["id"],
                       opened_at=str(s.get("opened_at") or now_str()), opening_balance=float(s.get("opening_balance") or 0),
                       opening_notes=s.get("opening_notes") or "", opened_by=s.get("opened_by") or user["name"],
                       status="open", closed_at=None, closing_balance=None, closing_notes=None,
                       summary_json=None, closed_by=None, entries=[], device_id=ctx["device_id"])
            self.s["kas"].append(cur)
            changed, was_open = True, False
        else:
            changed, was_open = False, cur["status"] == "open"
        known = {e["client_uuid"] for k in self.s["kas"] for e in k["entries"]}
        added = 0
        for e in s.get("entries") or []:
            if e.get("client_uuid") and e["client_uuid"] not in known:
                cur["entries"].append(dict(client_uuid=e["client_uuid"], type=e["type"], amount=float(e["amount"]),
                                           category=e.get("category") or "lainnya", notes=e.get("notes") or "",
                                           created_at=e.get("created_at") or now_str()))
                known.add(e["client_uuid"])
                added += 1
        if closing and cur["status"] == "open":
            cur.update(status="closed", closed_at=str(s.get("closed_at") or now_str()),
                       closing_balance=float(s.get("closing_balance") or 0), closing_notes=s.get("closing_notes") or "",
                       summary_json=s.get("summary_json"), closed_by=s.get("closed_by") or ctx["user"]["name"])
            changed = True
            # One kas per store: closing the store's kas also closes older leftover open ones.
            others = [k for k in self.kas_open() if k["opened_at"] < cur["opened_at"]] if was_open else []
            for k in others:
                k.update(status="closed", closed_at=cur["closed_at"], closing_balance=k["opening_balance"],
                         closing_notes=KAS_AUTO_NOTE, closed_by="otomatis")
            if others:
                warnings.append("auto_closed:%d" % len(others))
        elif cur["status"] == "closed" and not changed:
            same = closing and s.get("closed_at") == cur["closed_at"] and \
                float(s.get("closing_balance") or 0) == cur["closing_balance"]
            if not same:
                warnings.append("already_closed:%s" % money(cur["closing_balance"]))
            if closing and same and s.get("summary_json") and not cur["summary_json"]:
                cur["summary_json"] = s["summary_json"]
                changed = True
        status = "synced" if changed or added or warnings else "duplicate"
        return dict(status=status, session_id=cur["id"], entries_added=added, warnings=warnings)

    def kas_current(self, ctx, q, b):
        opens, uuid = self.kas_open(), q.get("uuid")
        mine = next((k for k in opens if k["client_uuid"] == uuid), None)
        sess = mine or (opens[0] if opens else None)
        req = self.kas_by_uuid(uuid) if uuid else None
        out = dict(others_open=max(0, len(opens) - 1), entries=[], session=None, requested=None)
        if sess:
            out["session"] = dict(client_uuid=sess["client_uuid"], server_id=sess["id"], opened_at=sess["opened_at"],
                                  opening_balance=money(sess["opening_balance"]), opening_notes=sess["opening_notes"],
                                  opened_by_id=sess["user_id"], opened_by_name=sess["opened_by"])
            out["entries"] = [dict(e, amount=money(e["amount"])) for e in sess["entries"]]
        if req:
            out["requested"] = dict(client_uuid=req["client_uuid"], status=req["status"], closed_at=req["closed_at"],
                                    closing_balance=req["closing_balance"], closing_notes=req["closing_notes"])
        return out

    def kas_last_report(self, ctx, q, b):
        done = [k for k in self.s["kas"] if k["status"] == "closed" and k.get("summary_json")]
        if not done:
            return dict(report=None, available=False)
        k = max(done, key=lambda k: k["closed_at"])
        return dict(available=True, report=dict(
            client_uuid=k["client_uuid"], opened_at=k["opened_at"], closed_at=k["closed_at"],
            opening_balance=money(k["opening_balance"]), closing_balance=money(k["closing_balance"]),
            closing_notes=k["closing_notes"] or "", opened_by=k["opened_by"], closed_by=k["closed_by"] or "",
            summary_json=k["summary_json"]))

    def kas_external(self, ctx, q, b):
        """Sales and returs since `from` made on other devices, per payment method."""
        since, dev = q.get("from") or "", ctx["device_id"]
        def group(rows):
            out = {}
            for method, total in rows:
                m = out.setdefault(method, dict(method=method, cnt=0, total=0.0))
                m["cnt"] += 1
                m["total"] += total
            return [dict(m, total=money(m["total"])) for m in out.values()]
        sales = [(x["method"], x["total"]) for x in self.s["sales"] + self.s["receipts"]
                 if x["device_id"] != dev and x["created_at"] >= since]
        returs = [(x["method"], x["total"]) for x in self.s["returs"] if x["device_id"] != dev and x["created_at"] >= since]
        return dict(sales=group(sales), returs=group(returs))

    def receipt(self, ctx, method, total, at, ref):
        if total > 0:
            self.s["receipts"].append(dict(method=method, total=total, created_at=at, device_id=ctx["device_id"], ref=ref))

    # ---------- pre-orders ----------
    def po_find(self, op):
        """The PO an op names, by the app's uuid or the server id."""
        ref_uuid, ref_id = op.get("po_uuid"), op.get("po_id")
        po = next((p for p in self.s["pos"] if (ref_uuid and p["client_uuid"] == ref_uuid) or
                   (ref_id and p["id"] == ref_id)), None)
        if po is None:
            raise Reject("po_not_found", "PO tidak ditemukan di server")
        return po

    def po_push(self, ctx, q, b):
        return self.batch("po", b.get("ops"), self.po_op, ctx)

    def po_op(self, ctx, uuid, op):
        fn = {"create": self.po_create, "pay": self.po_pay, "pickup": self.po_pickup,
              "cancel": self.po_cancel}.get(op.get("op"))
        if fn is None:
            raise Reject("unknown_op", "Operasi PO '%s' tidak dikenal" % op.get("op"))
        po, warnings, extra = fn(ctx, op)
        po["updated_at"] = now_str()
        return dict(po_id=po["id"], po_no=po["po_no"], invoice_no=po["invoice_no"], po_status=po["status"],
                    total=money(po["total"]), dp_paid=money(po["dp_paid"]), remaining=money(po["remaining"]),
                    warnings=warnings, **extra)

    def po_create(self, ctx, op):
        items = []
        for it in op.get("items") or []:
            qty = it.get("qty")
            if not isinstance(qty, int) or qty <= 0:
                raise Reject("invalid_qty", "Jumlah barang PO tidak valid")
            p, v, _ = self.unit(it.get("product_id"), it.get("variant_id"))
            price = float(pick(it, "price", "unit_price", default=(v or p)["price"]))
            items.append(dict(product_id=p["id"], variant_id=v and v["id"], product_name=p["name"],
                              variant_name=v["name"] if v else "", price=price, qty=qty, subtotal=price * qty))
        if not items:
            raise Reject("empty", "PO tanpa barang")
        method = str(pick(op, "dp_method", "method", default="cash"))
        subtotal = sum(i["subtotal"] for i in items)
        discount = max(0.0, min(subtotal, float(pick(op, "coupon_discount", "discount", default=0))))
        u = unique_for(method, op.get("unique_code"))
        total = subtotal - discount + u
        dp_amount = min(max(float(pick(op, "dp_amount", "total", default=0)), 0.0), total)
        paid_raw = float(pick(op, "dp_paid", "paid", default=0))
        dp_paid = min(max(paid_raw, 0.0), dp_amount + u) if dp_amount > 0 else 0.0
        status = "completed" if dp_paid >= total else "dp_paid" if dp_paid > 0 else "pending"
        warnings = []
        if op.get("coupon_id") or op.get("coupon_code"):
            self.use_coupon(op.get("coupon_id"), op.get("coupon_code"), warnings)
        self.add_customer(op.get("customer_name"), op.get("customer_phone"))
        at = str(op.get("created_at") or now_str())
        po = dict(id=self.next_id("po", 700), client_uuid=op["client_uuid"], po_no=op.get("po_no") or self.next_no("PO"),
                  invoice_no=op.get("invoice_no") or self.next_no("INV"), status=status, subtotal=subtotal,
                  discount=discount, coupon_code=op.get("coupon_code") or "", total=total, dp_amount=dp_amount,
                  dp_paid=dp_paid, remaining=total - dp_paid, paid_total=dp_paid, dp_method=method, final_method="",
                  pickup_date=op.get("pickup_date") or "", customer_name=op.get("customer_name") or "",
                  customer_phone=op.get("customer_phone") or "", notes=op.get("notes") or "",
                  kasir_name=ctx["user"]["name"], created_at=at, updated_at=at, picked_up_at="",
                  pickup_proof="", stock_deducted=False, items=items, unique_code=u,
                  dp_proof=self.upload(op.get("proof_image"), "po-dp"))
        self.s["pos"].append(po)
        self.receipt(ctx, method, total if status == "completed" else dp_paid, at, po["invoice_no"])
        return po, warnings, dict(change=money(max(0.0, paid_raw - (dp_amount + u))) if dp_amount > 0 else 0)

    def po_pay(self, ctx, op):
        po = self.po_find(op)
        if po["status"] not in ("pending", "dp_paid"):
            raise Reject("po_not_open", "PO %s sudah %s" % (po["po_no"], po["status"]))
        method = str(op.get("method") or "cash")
        cut = min(max(float(pick(op, "coupon_discount", "discount", default=0)), 0.0), po["remaining"])
        due_base = po["remaining"] - cut
        u = unique_for(method, op.get("unique_code"))
        paid = float(op.get("paid") or 0)
        if method == "cash" and paid + 0.5 < due_base + u:
            raise Reject("underpaid", "Pembayaran kurang (sisa Rp %s)" % money(due_base + u))
        if method != "cash":
            paid = max(paid, due_base + u)
        warnings = []
        if cut and (op.get("coupon_id") or op.get("coupon_code")):
            self.use_coupon(op.get("coupon_id"), op.get("coupon_code"), warnings)
            po["coupon_code"] = op.get("coupon_code") or po["coupon_code"]
        # Like the app: the coupon comes off the total; the unique code is not part of it.
        po.update(status="completed", total=po["total"] - cut, discount=po["discount"] + cut,
                  paid_total=po["paid_total"] + due_base, remaining=0.0, final_method=method)
        self.receipt(ctx, method, due_base + u, str(op.get("created_at") or now_str()), po["invoice_no"])
        return po, warnings, dict(change=money(max(0.0, paid - (due_base + u))))

    def po_pickup(self, ctx, op):
        po = self.po_find(op)
        if po["picked_up_at"]:
            return po, ["already_picked_up"], {}
        if po["status"] != "completed":
            raise Reject("po_not_paid", "PO %s belum lunas" % po["po_no"])
        if not po["stock_deducted"]:
            self.take_stock(self.needs(po["items"]), "diambil")
            po["stock_deducted"] = True
        po.update(picked_up_at=str(op.get("created_at") or now_str()),
                  pickup_proof=self.upload(op.get("proof_image"), "po-pickup").lstrip("/"))
        return po, [], {}

    def po_cancel(self, ctx, op):
        po = self.po_find(op)
        if po["status"] == "cancelled":
            return po, ["already_cancelled"], {}
        if po["status"] not in ("pending", "dp_paid"):
            raise Reject("po_not_cancellable", "PO %s sudah lunas, tidak bisa dibatalkan" % po["po_no"])
        po["status"] = "cancelled"
        return po, [], {}

    @staticmethod
    def public(row, hidden):
        """A stored row as the app sees it: internal keys left out, amounts as money()."""
        out = {k: money(v) if isinstance(v, float) else v for k, v in row.items() if k not in hidden}
        if "items" in row:
            out["items"] = [Shop.public(i, ()) for i in row["items"]]
        return out

    def po_pull(self, ctx, q, b):
        pos = [self.public(p, ("unique_code", "dp_proof")) for p in self.s["pos"]]
        data = dict(pos=pos, customers=self.s["customers"])
        h = digest(data)
        return dict(changed=False, hash=h) if q.get("hash") == h else dict(data, changed=True, hash=h)

    # ---------- online orders ----------
    def oo_push(self, ctx, q, b):
        return self.batch("oo", b.get("ops"), self.oo_op, ctx)

    def oo_op(self, ctx, uuid, op):
        o = next((x for x in self.s["online_orders"] if x["id"] == op.get("order_id")), None)
        if o is None:
            raise Reject("order_not_found", "Order #%s tidak ditemukan" % op.get("order_id"))
        if o["status"] in ("completed", "cancelled"):
            raise Reject("order_final", "Order %s sudah %s" % (o["order_no"], o["status"]))
        extra = {}
        if op.get("op") == "status":
            if op.get("target") not in ("pending", "confirmed", "processing", "ready", "cancelled"):
                raise Reject("invalid_status", "Status '%s' tidak valid" % op.get("target"))
            o["status"] = op["target"]
        elif op.get("op") == "complete":
            extra = self.oo_complete(ctx, o, op)
        else:
            raise Reject("unknown_op", "Operasi '%s' tidak dikenal" % op.get("op"))
        o["updated_at"] = now_str()
        return dict(order_id=o["id"], order_no=o["order_no"], invoice_no=o["invoice_no"] or None,
                    order_status=o["status"], total=money(o["total"]), **extra)

    def oo_complete(self, ctx, o, op):
        method = str(op.get("method") or ("cash" if o["payment_method"] in ("cod", "") else o["payment_method"]))
        cut = min(max(float(op.get("coupon_discount") or 0), 0.0), o["total"])
        if cut and o["discount"] > 0:
            raise Reject("coupon_not_allowed", "Order ini sudah memakai kupon dari toko online.")
        u = unique_for(method, op.get("unique_code"))
        due = o["total"] - cut + u
        paid = float(op.get("paid") if op.get("paid") is not None else due)
        if method == "cash" and paid + 0.5 < due:
            raise Reject("underpaid", "Uang diterima kurang (butuh Rp %s)" % money(due))
        self.take_stock(self.needs(o["items"]))
        warnings = []
        if cut and (op.get("coupon_id") or op.get("coupon_code")):
            self.use_coupon(op.get("coupon_id"), op.get("coupon_code"), warnings)
        o.update(status="completed", discount=o["discount"] + cut, total=o["total"] - cut,
                 payment_method="cod" if method == "cash" else method, invoice_no=self.next_no("INV"),
                 paid=paid, unique_code=u, proof=self.upload(op.get("proof_image"), "oo"))
        self.receipt(ctx, method, due, str(op.get("created_at") or now_str()), o["invoice_no"])
        return dict(change=money(max(0.0, paid - due)), warnings=warnings)

    def oo_pull(self, ctx, q, b):
        orders = [self.public(o, ("paid", "unique_code", "proof")) for o in self.s["online_orders"]]
        h = digest(orders)
        return dict(changed=False, hash=h) if q.get("hash") == h else dict(orders=orders, changed=True, hash=h)

    def branding(self, ctx, q, b):
        return self.s.get("branding", {})

    def ping(self, ctx, q, b):
        return {}


# name: (method, needs token, handler, writes state)
ROUTES = {
    "login": ("POST", False, Shop.login, True), "branding": ("GET", False, Shop.branding, False),
    "logout": ("POST", True, Shop.logout, True), "ping": ("GET", True, Shop.ping, False),
    "pull": ("GET", True, Shop.pull, False), "push": ("POST", True, Shop.push, True),
    "retur_push": ("POST", True, Shop.retur_push, True), "retur_status": ("GET", True, Shop.retur_status, False),
    "opname_push": ("POST", True, Shop.opname_push, True), "kas_push": ("POST", True, Shop.kas_push, True),
    "kas_current": ("GET", True, Shop.kas_current, False),
    "kas_last_report": ("GET", True, Shop.kas_last_report, False),
    "kas_external": ("GET", True, Shop.kas_external, False), "po_push": ("POST", True, Shop.po_push, True),
    "po_pull": ("GET", True, Shop.po_pull, False), "oo_push": ("POST", True, Shop.oo_push, True),
    "oo_pull": ("GET", True, Shop.oo_pull, False),
}
COLORS = {"logo": (200, 60, 40), "app-logo": (30, 90, 200), "qris": (20, 20, 20)}


class Handler(BaseHTTPRequestHandler):
    shop = None
    quiet = False

    def log_message(self, fmt, *args):
        if not self.quiet:
            sys.stderr.write("%s %s\n" % (self.log_date_time_string(), fmt % args))

    def do_GET(self):
        self.handle_any("GET")

    def do_POST(self):
        self.handle_any("POST")

    def send(self, status, body, ctype="application/json; charset=utf-8"):
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def absolute(self, obj):
        """URL fields that hold a server path become absolute on the address the client used."""
        if isinstance(obj, dict):
            return {k: ("http://%s%s" % (self.headers.get("Host") or "127.0.0.1", v)
                        if k in URL_FIELDS and isinstance(v, str) and v.startswith("/") else self.absolute(v))
                    for k, v in obj.items()}
        if isinstance(obj, list):
            return [self.absolute(x) for x in obj]
        return obj

    def handle_any(self, method):
        url = urlparse(self.path)
        parts = [p for p in url.path.split("/") if p]
        if method == "GET" and len(parts) == 2 and parts[0] in ("static", "uploads"):
            return self.file(parts[0], parts[1])
        name = parts[-1][:-4] if parts and parts[-1].endswith(".php") else (parts[-1] if parts else "")
        q = {k: v[0] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
        status, env = 200, dict(success=True, code="ok", message="")
        try:
            if name not in ROUTES:
                raise ApiError(404, "not_found", "Endpoint tidak dikenal: %s" % url.path)
            want, needs_auth, fn, writes = ROUTES[name]
            if method != want:
                raise ApiError(405, "method_not_allowed", "Gunakan %s untuk %s" % (want, name))
            body = {}
            if method == "POST":
                raw = self.rfile.read(int(self.headers.get("Content-Length") or 0))
                try:
                    body = json.loads(raw or b"{}")
                except ValueError:
                    raise ApiError(400, "bad_request", "Body bukan JSON yang valid")
                if not isinstance(body, dict):
                    raise ApiError(400, "bad_request", "Body harus objek JSON")
            with self.shop.lock:
                try:
                    ctx = self.shop.auth(self.headers) if needs_auth else None
                    env["data"] = self.absolute(fn(self.shop, ctx, q, body))
                finally:
                    if writes:      # failed logins count too, and must survive a restart
                        self.shop.save()
        except ApiError as e:
            status, env = e.http, dict(success=False, code=e.code, message=e.message, data=None)
        except Exception as e:      # a bug here must still answer in the envelope
            status, env = 500, dict(success=False, code="server_error", message="Kesalahan server: %s" % e, data=None)
        env["server_time"] = now_str()
        self.send(status, json.dumps(env, ensure_ascii=False).encode())

    def file(self, kind, name):
        if kind == "static":
            key = name.rsplit(".", 1)[0]
            if key.startswith("product-"):
                n = sum(key.encode())
                return self.send(200, png(((n * 37) % 256, (n * 71) % 256, (n * 13) % 256)), "image/png")
            if key in COLORS:
                return self.send(200, png(COLORS[key]), "image/png")
        elif name in self.shop.s["uploads"]:
            try:
                return self.send(200, base64.b64decode(self.shop.s["uploads"][name]), "image/jpeg")
            except ValueError:
                pass
        self.send(404, b"not found", "text/plain")


def main():
    here = os.path.dirname(os.path.abspath(__file__))
    ap = argparse.ArgumentParser(description="Stand-in for the shop's REST server (127.0.0.1 only).")
    ap.add_argument("--port", type=int, default=8765, help="0 picks a free port")
    ap.add_argument("--seed", default=os.path.join(here, "seed.json"), help="starting data")
    ap.add_argument("--state", help="keep the state in this JSON file across restarts")
    ap.add_argument("--token-ttl", type=int, default=86400, help="seconds a login token lives")
    ap.add_argument("--quiet", action="store_true", help="no request log on stderr")
    a = ap.parse_args()
    with open(a.seed, encoding="utf-8") as f:
        seed = json.load(f)
    Handler.shop, Handler.quiet = Shop(seed, a.state, a.token_ttl), a.quiet
    srv = ThreadingHTTPServer(("127.0.0.1", a.port), Handler)
    srv.daemon_threads = True
    print("listening on 127.0.0.1:%d" % srv.server_address[1], flush=True)
    try:
        srv.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        srv.server_close()


if __name__ == "__main__":
    main()
