/*
 * Locates the device from nearby cell towers: after start, collectCellInfo runs every 10 seconds
 * from the scheduler and on cell-location changes, reads all visible cells, validates their
 * identities and builds a pipe-separated list. queryLocation posts that list with keys from
 * config.properties to a base-station service and, on a successful JSON reply, converts it into
 * the last fix and notifies the listener. Each scan and each request and response is appended to
 * files under LbsServiceBak in the app files directory.
 */
package app.location.provider;

import app.location.ThreadPools;

import app.location.convert.BaseStationConverter;
import app.location.util.config.ConfigLoader;
import app.location.util.PhoneHttpUtils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.telephony.CellIdentityCdma;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.text.TextUtils;
import android.util.Log;

import com.blankj.utilcode.util.FileIOUtils;
import com.blankj.utilcode.util.TimeUtils;
import com.google.gson.Gson;
import com.ralvalor.lbs.location.BSLocation;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class CellLocationProvider extends BaseLocationProvider implements LocationProviderApi {

    /**
     * Null after stop or onDestroy; scans that start then return without querying, and start uses
     * the null to rebuild the scheduler and task.
     */
    public TelephonyManager telephonyManager;

    public Gson gson;

    /**
     * Keeps start from scheduling the scan task twice when it runs again without a stop in
     * between.
     */
    public boolean scheduled;

    /**
     * Five-thread pool that runs the periodic scan; after stop or onDestroy shuts it down it
     * accepts no new tasks.
     */
    public ScheduledExecutorService scheduler;

    public ScanTask scanTask;

    /**
     * Supplies the oid and key sent with each request.
     */
    public ConfigLoader config;

    /**
     * Host and port from which queryLocation builds the service URL.
     */
    public String cellLocationIp;

    public int cellLocationPort;

    public CellLocationProvider(Context context) {
        // The base constructor has already run initLocation by this point, so the manager,
        // scheduler and scan task exist before gson and config are set here.
        super(context);
        this.gson = new Gson();
        super.locationConverter = new BaseStationConverter();
        this.config = new ConfigLoader(super.context, "config.properties");
        super.timeout = 20 * 1000;
    }

    //获取基站信息线程
    private class ScanTask implements Runnable {
        /**
         * Passes the outer provider because collectCellInfo is static.
         */
        public void run() {
            collectCellInfo(CellLocationProvider.this);
        }
    }

    @Override
    public void initLocation() {
        this.telephonyManager = (TelephonyManager) super.context.getSystemService(Context.TELEPHONY_SERVICE);

        this.scheduler = Executors.newScheduledThreadPool(5);

        this.scanTask = new ScanTask();

        this.scheduled = false;
    }

    @Override
    public boolean start() {

        // Sets the base timing fields directly instead of calling super.start, so started and
        // startTime are set even when the permission check below returns false.
        super.startTime = System.currentTimeMillis();

        super.started = true;
        // A null manager means stop or onDestroy ran and the old scheduler is shut down or null,
        // so a fresh pool and task are built.
        if (this.telephonyManager == null) {
            this.telephonyManager = (TelephonyManager) super.context.getSystemService(Context.TELEPHONY_SERVICE);

            this.scheduler = Executors.newScheduledThreadPool(5);

            this.scanTask = new ScanTask();

            this.scheduled = false;
        }

        //检查权限
        if (ActivityCompat.checkSelfPermission(super.context, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            // Only coarse location is checked here, whereas collectCellInfo accepts fine or
            // coarse; without it the listener is told and start returns false.
            Log.e(super.tag, "ACCESS_COARSE_LOCATION permission not granted error");

            if (super.listener != null) {
                super.listener.onLocationError("开启基站定位失败：未授予相关权限");
            }

            return false;
        }

        // Subscribes only to cell-location changes; the signal-strength and cell-info callbacks
        // need their own listen flags, so this registration drives onCellLocationChanged.
        this.telephonyManager.listen(this.phoneStateListener, PhoneStateListener.LISTEN_CELL_LOCATION);
        if (!this.scheduled) {
            // First scan runs immediately, then every 10 seconds at a fixed rate until the
            // scheduler is shut down.
            this.scheduler.scheduleAtFixedRate(this.scanTask, 0, 10, TimeUnit.SECONDS);
            this.scheduled = true;
        }

        Log.d(super.tag, CellLocationProvider.class.getSimpleName() + " start");
        return true;
    }

    @Override
    public void stop() {
        if (this.telephonyManager != null) {
            // Unsubscribes before nulling the manager; any scan that starts afterwards finds no
            // manager and sends nothing.
            this.telephonyManager.listen(this.phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
        this.telephonyManager = null;

        // shutdownNow interrupts the running scan and cancels future runs, so start must build a
        // new scheduler, which the null manager above triggers.
        this.scheduler.shutdownNow();

        this.scheduled = false;

        super.stop();
    }

    @Override
    public void onDestroy() {
        // Drops the manager, scheduler and task while leaving the base fields as they are; the
        // next start rebuilds the rest because the manager is null.
        this.telephonyManager = null;
        this.scheduled = false;
        if (this.scheduler != null) {
            this.scheduler.shutdownNow();
        }
        this.scheduler = null;
        this.scanTask = null;
    }

    /**
     * 基站信息监听器
     */
    public PhoneStateListener phoneStateListener = new PhoneStateListener() {

        // Created by a field initializer, which runs after the base constructor, so it is null
        // during initLocation and first used by start. Each callback logs and then rescans all
        // cells.
        @Override
        public void onCellLocationChanged(CellLocation cellLocation) {
            super.onCellLocationChanged(cellLocation);
            Log.d(tag, "onCellLocationChanged");
            if (cellLocation instanceof GsmCellLocation) {
                GsmCellLocation gsmCellLocation = (GsmCellLocation) cellLocation;
                Log.d(tag, "gsmCellLocation=" + gsmCellLocation.getCid());
            } else if (cellLocation instanceof CdmaCellLocation) {
                CdmaCellLocation cdmaCellLocation = (CdmaCellLocation) cellLocation;
                Log.d(tag, "cdmaCellLocation=" + cdmaCellLocation.getBaseStationLatitude());
            }

            collectCellInfo(CellLocationProvider.this);
        }

        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            super.onSignalStrengthsChanged(signalStrength);
            Log.d(tag, "onSignalStrengthsChanged=" + signalStrength.getGsmSignalStrength());

            collectCellInfo(CellLocationProvider.this);
        }

        @Override
        public void onCellInfoChanged(List<CellInfo> cellInfo) {
            super.onCellInfoChanged(cellInfo);
            Log.d(tag, "onCellInfoChanged");

            collectCellInfo(CellLocationProvider.this);
        }
    };

    /**
     * Static so the scan task and the listener share it; it reads the manager once, so a stop
     * after that point does not halt this scan. Nothing is written or sent when both location
     * permissions are missing, the manager is null, or no cells are visible.
     */
    public static void collectCellInfo(CellLocationProvider cellProvider) {
        //检查权限
        if (ActivityCompat.checkSelfPermission(cellProvider.context, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(cellProvider.context, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            Log.e(cellProvider.tag, "ACCESS_FINE_LOCATION && ACCESS_COARSE_LOCATION permission not granted error");
            return;
        }

        TelephonyManager telephonyManager = cellProvider.telephonyManager;
        if (telephonyManager != null) {
            List<CellInfo> allCells = telephonyManager.getAllCellInfo();
            if (allCells != null && allCells.size() > 0) {
                Log.d(cellProvider.tag, "base station number:" + allCells.size());

                // filterBs holds only cells that pass validation and is what gets sent; allBs
                // holds every cell for the log file.
                StringBuilder filterBs = new StringBuilder();

                StringBuilder allBs = new StringBuilder();

                // radioTech comes from the serving network type, not from each cell, and labels
                // the whole request: NETWORK_TYPE_HSPA gives umts, and any type not listed,
                // including EDGE and GPRS, gives gsm.
                String radioTech = "gsm";
                switch (telephonyManager.getNetworkType()) {
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                        radioTech = "cdma";
                        break;
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                        radioTech = "umts";
                        break;
                    case TelephonyManager.NETWORK_TYPE_LTE:
                        radioTech = "lte";
                        break;
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                    default:
                        radioTech = "gsm";
                        break;
                }
                Log.d(cellProvider.tag, "network type:" + radioTech);

                for (int i = 0; i < allCells.size(); i++) {
                    CellInfo cell = allCells.get(i);
                    // Each GSM entry is mcc,mnc,lac,cid,dBm and entries are joined with a pipe, so
                    // two valid cells could give 1,2,100,200,-80|1,2,100,201,-91.
                    if (cell instanceof CellInfoGsm) {
                        CellInfoGsm cellGsm = (CellInfoGsm) cell;
                        CellIdentityGsm identityGsm = cellGsm.getCellIdentity();
                        // Cells that fail still go into allBs below, so the two strings differ
                        // only by the rejected cells.
                        if (cellProvider.isValidCell("gsm", identityGsm.getMcc(), identityGsm.getMnc(), identityGsm.getLac(), identityGsm.getCid())) {
                            if (filterBs.length() > 0) {
                                filterBs.append("|");
                            }
                            filterBs.append(identityGsm.getMcc() + ",");
                            filterBs.append(identityGsm.getMnc() + ",");
                            filterBs.append(identityGsm.getLac() + ",");
                            filterBs.append(identityGsm.getCid() + ",");
                            filterBs.append(cellGsm.getCellSignalStrength().getDbm());
                        }
                        if (allBs.length() > 0) {
                            allBs.append("|");
                        }
                        allBs.append(identityGsm.getMcc() + ",");
                        allBs.append(identityGsm.getMnc() + ",");
                        allBs.append(identityGsm.getLac() + ",");
                        allBs.append(identityGsm.getCid() + ",");
                        allBs.append(cellGsm.getCellSignalStrength().getDbm());
                    } else if (cell instanceof CellInfoCdma) {
                        CellInfoCdma cellCdma = (CellInfoCdma) cell;
                        CellIdentityCdma identityCdma = cellCdma.getCellIdentity();

                        // CDMA identities are checked inline: system id at most 32767, network id
                        // at most 65535, base station id from 1 to 65535; a base station id of 0
                        // rejects the cell.
                        boolean valid = true;
                        if ((identityCdma.getSystemId() > 32767) || (identityCdma.getNetworkId() > 65535)
                                || (identityCdma.getBasestationId() < 1) || (identityCdma.getBasestationId() > 65535)) {
                            valid = false;
                        }

                        // CDMA entries have four fields, sid,nid,bid,dBm, one fewer than the other
                        // types.
                        if (valid) {
                            if (filterBs.length() > 0) {
                                filterBs.append("|");
                            }
                            filterBs.append(identityCdma.getSystemId() + ",");
                            filterBs.append(identityCdma.getNetworkId() + ",");
                            filterBs.append(identityCdma.getBasestationId() + ",");
                            filterBs.append(cellCdma.getCellSignalStrength().getDbm());
                        }

                        // Testing length above one gives the same result as above zero, since
                        // every appended entry is longer than one character.
                        if (allBs.length() > 1) {
                            allBs.append("|");
                        }
                        allBs.append(identityCdma.getSystemId() + ",");
                        allBs.append(identityCdma.getNetworkId() + ",");
                        allBs.append(identityCdma.getBasestationId() + ",");
                        allBs.append(cellCdma.getCellSignalStrength().getDbm());
                    } else if (cell instanceof CellInfoWcdma) {
                        CellInfoWcdma cellWcdma = (CellInfoWcdma) cell;
                        CellIdentityWcdma identityWcdma = cellWcdma.getCellIdentity();
                        // WCDMA cells use the non-GSM range, so their cid may go up to 268435455.
                        if (cellProvider.isValidCell("umts", identityWcdma.getMcc(), identityWcdma.getMnc(), identityWcdma.getLac(), identityWcdma.getCid())) {
                            if (filterBs.length() > 0) {
                                filterBs.append("|");
                            }
                            filterBs.append(identityWcdma.getMcc() + ",");
                            filterBs.append(identityWcdma.getMnc() + ",");
                            filterBs.append(identityWcdma.getLac() + ",");
                            filterBs.append(identityWcdma.getCid() + ",");
                            filterBs.append(cellWcdma.getCellSignalStrength().getDbm());
                        }
                        if (allBs.length() > 0) {
                            allBs.append("|");
                        }
                        allBs.append(identityWcdma.getMcc() + ",");
                        allBs.append(identityWcdma.getMnc() + ",");
                        allBs.append(identityWcdma.getLac() + ",");
                        allBs.append(identityWcdma.getCid() + ",");
                        allBs.append(cellWcdma.getCellSignalStrength().getDbm());
                    } else if (cell instanceof CellInfoLte) {
                        CellInfoLte cellLte = (CellInfoLte) cell;
                        CellIdentityLte identityLte = cellLte.getCellIdentity();
                        // LTE passes tac and ci where the check expects lac and cid, so the 1 to
                        // 65535 range applies to the tac.
                        if (cellProvider.isValidCell("lte", identityLte.getMcc(), identityLte.getMnc(), identityLte.getTac(), identityLte.getCi())) {
                            if (filterBs.length() > 0) {
                                filterBs.append("|");
                            }
                            filterBs.append(identityLte.getMcc() + ",");
                            filterBs.append(identityLte.getMnc() + ",");
                            filterBs.append(identityLte.getTac() + ",");
                            filterBs.append(identityLte.getCi() + ",");
                            filterBs.append(cellLte.getCellSignalStrength().getDbm());
                        }
                        if (allBs.length() > 0) {
                            allBs.append("|");
                        }
                        allBs.append(identityLte.getMcc() + ",");
                        allBs.append(identityLte.getMnc() + ",");
                        allBs.append(identityLte.getTac() + ",");
                        allBs.append(identityLte.getCi() + ",");
                        allBs.append(cellLte.getCellSignalStrength().getDbm());
                    }
                }

                // Both lists are appended with a timestamp and a \n\r terminator; the all-cells
                // file gets a line on every scan that finds cells, even when none pass.
                FileIOUtils.writeFileFromString(cellProvider.context.getFilesDir() + "/LbsServiceBak/AllCellInfo.txt", TimeUtils.getNowString()
                                + ": " + allBs.toString() + "\n\r", true);
                FileIOUtils.writeFileFromString(cellProvider.context.getFilesDir() + "/LbsServiceBak/FilterCellInfo.txt", TimeUtils.getNowString()
                        + ": " + filterBs.toString() + "\n\r", true);

                Log.d(cellProvider.tag, "filter bs=" + filterBs.toString());
                Log.d(cellProvider.tag, "all bs=" + allBs.toString());

                // The filtered list is sent even when empty, which happens when no visible cell
                // passes validation.
                cellProvider.queryLocation(radioTech, filterBs.toString());
            }
        }
    }

    /**
     * Rejects a cell whose mcc or mnc is Integer.MAX_VALUE, the value Android reports when it is
     * unavailable, or whose area code lies outside 1 to 65535. The cid limit is 65535 for gsm and
     * 268435455, 2^28 - 1, otherwise: a gsm cid of 70000 fails, though the same value passes for
     * umts, and an lte ci of 300000000 fails.
     */
    public final boolean isValidCell(String radioTech, int mcc, int mnc, int lac, int cid) {
        if (mcc == Integer.MAX_VALUE || mnc == Integer.MAX_VALUE) {
            return false;
        }

        if (lac < 1 || lac > 65535) {
            return false;
        }

        if (radioTech.equals("gsm")) {
            if (cid < 1 || cid > 65535) {
                return false;
            }
        } else {
            if (cid < 1 || cid > 268435455) {
                return false;
            }
        }

        return true;
    }

    /**
     * Runs the HTTP call on the shared ThreadPools executor, so the listener is called from that
     * pool's thread; type is the radioTech label and bs the filtered list.
     */
    public final void queryLocation(String type, String bs) {
        HashMap<String, String> params = new HashMap<>();
        params.put("oid", this.config.properties.getProperty("oid", ""));
        params.put("key", this.config.properties.getProperty("key", ""));
        params.put("type", type);
        params.put("bs", bs);
        params.put("hex", "10");
        params.put("to", "2");
        params.put("output", "json");

        // Host and port are read now, when the request is built, not when the task runs.
        String url = "http://" + cellLocationIp + ":" + cellLocationPort + "/bs/";
        ThreadPools.getInstance().executor.execute(() -> {
            String response = "";
            try {
                response = PhoneHttpUtils.httpPost(url, params);
                // An empty reply calls no listener method, but the request and empty response are
                // still logged below.
                if (!TextUtils.isEmpty(response)) {
                    BSLocation loc = gson.fromJson(response, BSLocation.class);

                    // Success needs status 200 and at least one result; a 200 reply with an empty
                    // result list is reported as an error with the reply's msg.
                    boolean isSuccess = loc.getStatus() == 200;

                    if (super.listener != null) {
                        if (isSuccess) {
                            if (loc.getResult().size() > 0) {
                                super.lastUpdateTime = System.currentTimeMillis();
                                super.lastLocation = super.locationConverter.convert(loc);
                                super.listener.onLocationChanged(super.lastLocation);
                            } else {
                                super.listener.onLocationError("基站定位失败：" + loc.getMsg());
                            }
                        } else {
                            super.listener.onLocationError("基站定位失败：" + loc.getMsg());
                        }
                    }
                }
            } catch (Exception e) {
                // Any exception from the request, parsing or conversion ends here and reaches the
                // listener as an error with its message.
                e.printStackTrace();
                if (super.listener != null) {
                    super.listener.onLocationError("基站定位失败：" + e.getMessage());
                }
            }

            // Runs after success or failure alike, appending the sent bs list and the raw response
            // to Location.txt.
            StringBuilder writeFileStr = new StringBuilder();
            writeFileStr.append(TimeUtils.getNowString() + ": \n\r");
            writeFileStr.append("request:" + bs + "\n\r");
            writeFileStr.append("response:" + response + "\n\r");
            FileIOUtils.writeFileFromString(super.context.getFilesDir() + "/LbsServiceBak/Location.txt", writeFileStr.toString(), true);
        });
    }

    public void onOperatorChanged(String operator) {
    }
}
