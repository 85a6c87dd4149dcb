/*
 * Builds one greenDAO session over a database: the constructor clones each shared DAO config,
 * gives the clone its own identity scope, creates the SettingMap, Temperature and User DAOs over
 * those clones and registers each under its entity class, after which the getters hand out those
 * DAOs and clear empties all three caches.
 */
package com.drariro.ds01.utils.dao;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

public class DaoSession extends AbstractDaoSession {

    private final DaoConfig settingMapDaoConfig;
    private final DaoConfig temperatureDaoConfig;
    private final DaoConfig userDaoConfig;

    private final SettingMapDao settingMapDao;
    private final TemperatureDao temperatureDao;
    private final UserDao userDao;

    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // Cloning keeps this session's identity scope apart from other sessions built from the
        // same map; the map must hold an entry for each DAO class, or get returns null and clone
        // throws.
        settingMapDaoConfig = daoConfigMap.get(SettingMapDao.class).clone();
        settingMapDaoConfig.initIdentityScope(type);

        temperatureDaoConfig = daoConfigMap.get(TemperatureDao.class).clone();
        temperatureDaoConfig.initIdentityScope(type);

        userDaoConfig = daoConfigMap.get(UserDao.class).clone();
        userDaoConfig.initIdentityScope(type);

        settingMapDao = new SettingMapDao(settingMapDaoConfig, this);
        temperatureDao = new TemperatureDao(temperatureDaoConfig, this);
        userDao = new UserDao(userDaoConfig, this);

        registerDao(SettingMap.class, settingMapDao);
        registerDao(Temperature.class, temperatureDao);
        registerDao(User.class, userDao);
    }
    
    /**
     * Empties only the in-memory entity caches, so later loads go back to the database; stored
     * rows are untouched.
     */
    public void clear() {
        settingMapDaoConfig.getIdentityScope().clear();
        temperatureDaoConfig.getIdentityScope().clear();
        userDaoConfig.getIdentityScope().clear();
    }

    public SettingMapDao getSettingMapDao() {
        return settingMapDao;
    }

    public TemperatureDao getTemperatureDao() {
        return temperatureDao;
    }

    public UserDao getUserDao() {
        return userDao;
    }

}
