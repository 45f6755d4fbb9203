// Stand-in for the BYOS backend (the real one can't be had here): a small working server for every
// endpoint of ByosApiService, plus the sign-in page and the phone network's delivery of the
// verification SMS. In-memory state, Node.js only, no packages.
// Start: node stubs/server.js [port]   (listens on 127.0.0.1, default port 8080)
'use strict';
const http = require('http');
const crypto = require('crypto');

const port = Number(process.argv[2] || 8080);
const SERVER_NUMBER = '+15550100000'; // the number SIMs text their verification code to
const tokens = new Set();
const devices = new Map(); // id -> device (with owner token, sims, messages)
let nextDeviceId = 1;
let nextSimId = 1;

const now = () => new Date().toISOString();
const code = () => String(crypto.randomInt(100000, 1000000));

function problem(res, status, type, title, detail) {
  send(res, status, { type, title, status, detail });
}

function send(res, status, body) {
  res.writeHead(status, { 'Content-Type': body === undefined ? 'text/plain' : 'application/json' });
  res.end(body === undefined ? '' : JSON.stringify(body));
}

function simJson(sim, withCode) {
  return {
    id: sim.id, phone_number: sim.phone_number, sim_slot: sim.sim_slot,
    signal_strength: sim.signal_strength, is_active: sim.status !== 'inactive', status: sim.status,
    verification_code: withCode && sim.status === 'pending' ? sim.verification_code : null,
    twilio_number: SERVER_NUMBER,
  };
}

function deviceJson(d) {
  return {
    id: d.id, phone_number: d.sims.find((s) => s.phone_number)?.phone_number ?? null,
    device_name: d.device_name, status: d.status, is_online: d.is_online, created_at: d.created_at,
    device_model: d.device_model, app_version: d.app_version, battery_level: d.battery_level,
    signal_strength: d.signal_strength, last_seen_at: d.last_seen_at,
    messages_received_count: d.messages.length, updated_at: d.updated_at, android_id: d.android_id,
    sim_cards: d.sims.map((s) => simJson(s, false)), twilio_number: SERVER_NUMBER,
  };
}

function newSim(slot) {
  return { id: nextSimId++, sim_slot: slot, phone_number: null, status: 'pending', verification_code: code(), signal_strength: null };
}

function updateDeviceStatus(d) {
  if (d.status === 'disabled') return;
  d.status = d.sims.length > 0 && d.sims.every((s) => s.status !== 'pending') ? 'active' : 'pending_verification';
}

function readBody(req) {
  return new Promise((resolve) => {
    let data = '';
    req.on('data', (c) => { data += c; });
    req.on('end', () => {
      try { resolve(data ? JSON.parse(data) : {}); } catch (e) { resolve(null); }
    });
  });
}

async function handle(req, res) {
  const url = new URL(req.url, `http://${req.headers.host}`);
  const path = url.pathname.replace(/\/+$/, '');
  const body = await readBody(req);
  if (body === null) return problem(res, 400, 'invalid-json', 'Bad Request', 'The body is not valid JSON.');

  // Sign-in stand-in: issues a token and redirects back to the app with it.
  if (req.method === 'GET' && path === '/login') {
    const token = crypto.randomBytes(16).toString('hex');
    tokens.add(token);
    const redirect = url.searchParams.get('redirect_uri') || 'byos://auth';
    const base = `http://${req.headers.host}`;
    res.writeHead(302, { Location: `${redirect}?token=${token}&base_url=${encodeURIComponent(base)}` });
    return res.end();
  }
  // Phone network stand-in: an SMS sent to the server's number; a pending SIM's code activates it.
  if (req.method === 'POST' && path === '/sms') {
    if (body.to !== SERVER_NUMBER) return send(res, 202, { delivered: false });
    for (const d of devices.values()) {
      const sim = d.sims.find((s) => s.status === 'pending' && s.verification_code === String(body.body || '').trim());
      if (sim) {
        sim.status = 'active';
        sim.phone_number = body.from || sim.phone_number;
        updateDeviceStatus(d);
        return send(res, 202, { delivered: true, sim_card_id: sim.id });
      }
    }
    return send(res, 202, { delivered: true, sim_card_id: null });
  }

  const token = (req.headers.authorization || '').replace(/^Bearer /, '');
  if (!tokens.has(token)) return problem(res, 401, 'unauthorized', 'Unauthorized', 'A valid bearer token is required.');

  const m = path.match(/^\/api\/byos\/devices(?:\/(\d+)(?:\/(config|heartbeat|messages|enable|disable|sim-cards)(?:\/(\d+)(?:\/(reverify))?)?)?)?$/);
  if (!m) return problem(res, 404, 'not-found', 'Not Found', `No route for ${req.method} ${path}.`);
  const [, idText, sub, simIdText, simAction] = m;

  if (!idText) {
    if (req.method === 'GET') return send(res, 200, [...devices.values()].filter((d) => d.owner === token).map(deviceJson));
    if (req.method !== 'POST') return problem(res, 405, 'method-not-allowed', 'Method Not Allowed', req.method);
    if (!Array.isArray(body.sim_slots) || !body.device_model || !body.app_version) {
      return problem(res, 422, 'validation-error', 'Validation failed', 'sim_slots, device_model and app_version are required.');
    }
    const d = {
      id: nextDeviceId++, owner: token, device_name: body.device_name || body.device_model,
      device_model: body.device_model, app_version: body.app_version, android_id: body.android_id ?? null,
      country_hint: body.country_hint ?? null, status: 'pending_verification', is_online: false,
      created_at: now(), updated_at: now(), battery_level: null, signal_strength: null, last_seen_at: null,
      sims: body.sim_slots.map(newSim), messages: [],
    };
    updateDeviceStatus(d);
    devices.set(d.id, d);
    return send(res, 201, { ...deviceJson(d), sim_cards: d.sims.map((s) => simJson(s, true)) });
  }

  const d = devices.get(Number(idText));
  if (!d || d.owner !== token) return problem(res, 404, 'device-not-found', 'Not Found', `Device ${idText} does not exist.`);
  const touch = () => { d.updated_at = now(); };

  if (!sub) {
    if (req.method === 'GET') return send(res, 200, deviceJson(d));
    if (req.method === 'PUT') {
      for (const key of ['device_name', 'device_model', 'app_version']) if (typeof body[key] === 'string') d[key] = body[key];
      touch();
      return send(res, 200, deviceJson(d));
    }
    if (req.method === 'DELETE') { devices.delete(d.id); return send(res, 204); }
  }
  if (sub === 'config' && req.method === 'GET') {
    return send(res, 200, {
      device: { id: d.id, phone_number: deviceJson(d).phone_number || '', status: d.status },
      intervals: { heartbeat_seconds: 60, config_refresh_seconds: 3600, retry_backoff_seconds: [30, 60, 120] },
      limits: { max_devices: 5, current_devices: [...devices.values()].filter((x) => x.owner === token).length,
        monthly_messages: 1000, current_month_messages: d.messages.length, remaining_messages: Math.max(0, 1000 - d.messages.length) },
      features: { compression: false, priority_support: false, debug_mode: false },
      metadata: { config_version: 1, server_time: now(), plan_name: 'local' },
      sim_cards: d.sims.map((s) => simJson(s, false)),
    });
  }
  if ((sub === 'enable' || sub === 'disable') && req.method === 'POST') {
    d.status = sub === 'disable' ? 'disabled' : 'pending_verification';
    updateDeviceStatus(d);
    touch();
    return send(res, 200, deviceJson(d));
  }
  if (d.status === 'disabled' && (sub === 'heartbeat' || sub === 'messages')) {
    return problem(res, 403, 'device-disabled', 'Forbidden', 'This device is disabled.');
  }
  if (sub === 'heartbeat' && req.method === 'POST') {
    d.battery_level = body.battery_level ?? null;
    d.signal_strength = body.signal_strength ?? null;
    for (const h of body.sim_cards || []) {
      const sim = d.sims.find((s) => s.phone_number === h.phone_number);
      if (sim) sim.signal_strength = h.signal_strength;
    }
    d.is_online = true;
    d.last_seen_at = now();
    d.fcm_token = body.fcm_token ?? null;
    d.analytics_consent = body.analytics_consent ?? null;
    return send(res, 200, { success: true, next_heartbeat_in: 60, server_time: now() });
  }
  if (sub === 'messages' && req.method === 'POST') {
    if (!body.from || typeof body.body !== 'string' || !body.message_id) {
      return problem(res, 403, 'validation-error', 'Forbidden', 'from, body and message_id are required.');
    }
    if (!d.messages.some((x) => x.message_id === body.message_id)) d.messages.push({ ...body, stored_at: now() });
    return send(res, 202, { message: 'accepted', message_id: body.message_id });
  }
  if (sub === 'sim-cards') {
    if (!simIdText && req.method === 'POST') {
      if (!Number.isInteger(body.sim_slot)) return problem(res, 422, 'validation-error', 'Validation failed', 'sim_slot is required.');
      if (d.sims.some((s) => s.sim_slot === body.sim_slot && s.status !== 'inactive')) {
        return problem(res, 409, 'sim-slot-taken', 'Conflict', `Slot ${body.sim_slot} already has a SIM.`);
      }
      const sim = newSim(body.sim_slot);
      sim.phone_number = body.phone_number ?? null;
      d.sims.push(sim);
      updateDeviceStatus(d);
      return send(res, 201, simJson(sim, true));
    }
    const sim = d.sims.find((s) => s.id === Number(simIdText));
    if (!sim) return problem(res, 404, 'sim-not-found', 'Not Found', `SIM card ${simIdText} does not exist.`);
    if (simAction === 'reverify' && req.method === 'POST') {
      sim.status = 'pending';
      sim.verification_code = code();
      updateDeviceStatus(d);
      return send(res, 200, simJson(sim, true));
    }
    if (!simAction && req.method === 'PUT') {
      if (body.phone_number !== undefined) sim.phone_number = body.phone_number;
      if (Number.isInteger(body.sim_slot)) sim.sim_slot = body.sim_slot;
      return send(res, 200, simJson(sim, false));
    }
    if (!simAction && req.method === 'DELETE') {
      d.sims = d.sims.filter((s) => s !== sim);
      updateDeviceStatus(d);
      return send(res, 204);
    }
  }
  return problem(res, 405, 'method-not-allowed', 'Method Not Allowed', `${req.method} ${path}`);
}

http.createServer((req, res) => {
  handle(req, res).catch((e) => problem(res, 500, 'server-error', 'Internal Server Error', String(e)));
}).listen(port, '127.0.0.1', () => console.log(`BYOS stand-in listening on http://127.0.0.1:${port}`));
