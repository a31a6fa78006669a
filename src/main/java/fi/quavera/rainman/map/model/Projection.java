/*
 * Converts between geographic degrees and projected easting and northing using the series form of
 * transverse Mercator, with a central meridian at 27 degrees, a scale of 0.9996 and an easting
 * offset of 500000. The forward method turns latitude into a conformal latitude, applies the h1_
 * to h4_ series and scales by meridiaaninPituisenYmpyranSade. The inverse removes the h1 to h4
 * series and recovers latitude by iteration. The list-returning methods put latitude or northing
 * first, and the Coordinates overloads swap that order back into x and y.
 */
package fi.quavera.rainman.map.model;

import java.util.ArrayList;

public class Projection {
	
	public static final String LOG_TAG = "Projection";
	
	public static final double ellipsoidinIsoakselinPuolikas = 6378137;
    public static final double ellipsoidinPikkuakselinPuolikas = 6356752.31414;
    public static final double ellipsoidinLitistyssuhde = (ellipsoidinIsoakselinPuolikas - ellipsoidinPikkuakselinPuolikas) / ellipsoidinIsoakselinPuolikas;
    public static final double toinenLitistyssuhde = (ellipsoidinIsoakselinPuolikas - ellipsoidinPikkuakselinPuolikas) / (ellipsoidinIsoakselinPuolikas + ellipsoidinPikkuakselinPuolikas);
    public static final double meridiaaninPituisenYmpyranSade = ellipsoidinIsoakselinPuolikas / ( 1 + toinenLitistyssuhde) * (1 + (Math.pow(toinenLitistyssuhde,2)/4) + (Math.pow(toinenLitistyssuhde,4)/64));
    public static final double projektionKeskimeridiaani = 27 * Math.PI / 180.0;
    public static final double mittakaavakerroinKeskimeridiaanilla = 0.9996;
    public static final double itakoordinaatinArvoKeskimeridiaanilla = 500000;
    public static final double ensimmaisenEpakeskisyydenNelio = 2 * ellipsoidinLitistyssuhde - Math.pow(ellipsoidinLitistyssuhde, 2);
    public double toisenEpakeskisyydenNelio = Math.pow(ensimmaisenEpakeskisyydenNelio,2)/(1 - Math.pow(ensimmaisenEpakeskisyydenNelio, 2));
    
    public double h1 = (toinenLitistyssuhde / 2) - (2.0 / 3) * Math.pow(toinenLitistyssuhde, 2) +  (37.0 / 96) * Math.pow(toinenLitistyssuhde, 3) - (1.0 / 360) * Math.pow(toinenLitistyssuhde, 4);
    public double h2 = (1.0 / 48) * Math.pow(toinenLitistyssuhde, 2) + (1.0 / 15) * Math.pow(toinenLitistyssuhde, 3) - (437.0 / 1440) * Math.pow(toinenLitistyssuhde, 4);
    public double h3 = (17.0 / 480) * Math.pow(toinenLitistyssuhde, 3) - (37.0 / 840) * Math.pow(toinenLitistyssuhde, 4);
    public double h4 = (4397.0 / 161280) * Math.pow(toinenLitistyssuhde, 4);
    
    public double h1_ = (toinenLitistyssuhde / 2) - (2.0 / 3) * Math.pow(toinenLitistyssuhde, 2) +  (5.0 / 16) * Math.pow(toinenLitistyssuhde, 3) + (41.0 / 180) * Math.pow(toinenLitistyssuhde, 4);
    public double h2_ = (13.0 / 48) * Math.pow(toinenLitistyssuhde, 2) - (3.0 / 5) * Math.pow(toinenLitistyssuhde, 3) + (557.0 / 1440) * Math.pow(toinenLitistyssuhde, 4);
    public double h3_ = (61.0 / 240) * Math.pow(toinenLitistyssuhde, 3) - (103.0 / 140) * Math.pow(toinenLitistyssuhde, 4);
    public double h4_ = (49561.0 / 161280) * Math.pow(toinenLitistyssuhde, 4);
    
    
	
	public double arsinh(double t){
		return Math.log(Math.sqrt(t * t + 1)+t);
	}
	
	/**
	 * Finite only for |t| < 1: t = 1 divides by zero and gives infinity, t = -1 gives negative
	 * infinity, and larger magnitudes give NaN.
	 */
	public double artanh(double t){
		return 0.5 * Math.log((1 + t)/(1 - t));
	}
	
	public double sech(double t){
		return (1/Math.cosh(t));
	}
	
	/**
	 * Real only for 0 < t <= 1; t = 1 gives 0.
	 */
	public double arsech(double t){
		return Math.log((Math.sqrt(1 - t * t)+1)/t);
	}
	
	/**
	 * Input x is read as longitude and y as latitude; the result has easting in x and northing in
	 * y.
	 */
	public Coordinates coordinatesToProjection(Coordinates geo){
		ArrayList<Double> list = coordinatesToProjection(geo.getX(), geo.getY());
		return new Coordinates(list.get(1), list.get(0));
	}
	
	/**
	 * Input x is read as easting and y as northing; the result has longitude in x and latitude in
	 * y.
	 */
	public Coordinates projectionToCoordinates(Coordinates projection){
		ArrayList<Double> list = projectionToCoordinates(projection.getX(), projection.getY());
		return new Coordinates(list.get(1), list.get(0));
	}
	
	public ArrayList<Double> coordinatesToProjection(double lon, double lat){
		
		ArrayList<Double> projCoord = new ArrayList<Double>();
		
        // Only latitude is converted to radians here; longitude is converted later, when l is
        // formed relative to the central meridian.
        lat = Math.PI * lat / 180.0;
        double q1 = arsinh(Math.tan(lat));
        toisenEpakeskisyydenNelio = 0.006694380022900787;
        double toinenEpakeskisyys = Math.sqrt(toisenEpakeskisyydenNelio);
        
        double q2 = artanh(Math.sin(lat) * toinenEpakeskisyys);
        // q adds an eccentricity correction to the spherical term q1, using the square root of the
        // fixed value set above, and beta below is derived from q.
        double q = q1 - toinenEpakeskisyys * q2;
        
        double l = Math.PI * lon / 180.0 - projektionKeskimeridiaani;
        double beta = Math.atan(Math.sinh(q));
        
        double eta_ = artanh(Math.cos(beta) * Math.sin(l));


        double xi_ = Math.asin(Math.sin(beta) / sech(eta_));

        
        double xi1 =  h1_ * Math.sin(2 * xi_) * Math.cosh(2 * eta_);
        double xi2  =  h2_ * Math.sin(4 * xi_) * Math.cosh(4 * eta_);
        double xi3 =  h3_ * Math.sin(6 * xi_) * Math.cosh(6 * eta_);
        double xi4 =  h4_ * Math.sin(8 * xi_) * Math.cosh(8 * eta_);
        
        
        double eta1 =  h1_ * Math.cos(2 * xi_) *  Math.sinh(2 * eta_);
        double eta2 =  h2_ * Math.cos(4 * xi_) *  Math.sinh(4 * eta_);
        double eta3 =  h3_ * Math.cos(6 * xi_) *  Math.sinh(6 * eta_);
        double eta4 =  h4_ * Math.cos(8 * xi_) *  Math.sinh(8 * eta_);
        
        
        
        // Each series term adds a correction of order 2k in xi_ and eta_. Worked example: at
        // longitude 27 and latitude 0, the values l, beta, eta_ and xi_ are all 0, so every term
        // is 0 and the result is northing 0 and easting 500000.
        double xi = xi_ + xi1 + xi2 + xi3 + xi4;
        double eta = eta_ + eta1 + eta2 + eta3 + eta4;
        
       

        double projLat = meridiaaninPituisenYmpyranSade * xi * mittakaavakerroinKeskimeridiaanilla;
        double projLon = meridiaaninPituisenYmpyranSade * eta * 0.9996 + 500000;
        
        // Northing is added first and easting second, and the Coordinates overload reads the list
        // in that order.
        projCoord.add(projLat);
        projCoord.add(projLon);
        
		return projCoord;
		
	}

	
	public ArrayList<Double> projectionToCoordinates(double easting, double northing){
		
		ArrayList<Double> geoCoord = new ArrayList<Double>();
		
		toisenEpakeskisyydenNelio = 0.006694380022900787;
		double xi = northing / (meridiaaninPituisenYmpyranSade * 0.9996);
		double eta = (easting - 500000) / (meridiaaninPituisenYmpyranSade * 0.9996);
		
		double xi1_ =   h1 * Math.sin(2 * xi) * Math.cosh(2 * eta);
		double xi2_ =   h2 * Math.sin(4 * xi) * Math.cosh(4 * eta);
		double xi3_ =   h3 * Math.sin(6 * xi) * Math.cosh(6 * eta);
		double xi4_ =   h4 * Math.sin(8 * xi) * Math.cosh(8 * eta);
		
		double eta1_ =  h1 * Math.cos(2 * xi) * Math.sinh(2 * eta);
		double eta2_  =   h2 * Math.cos(4 * xi) * Math.sinh(4 * eta);
		double eta3_  =   h3 * Math.cos(6 * xi) * Math.sinh(6 * eta);
		double eta4_ =   h4 * Math.cos(8 * xi) * Math.sinh(8 * eta);


		// Subtracts the h1 to h4 terms from the scaled xi and eta, mirroring the forward additions
		// with the other coefficient set.
		double xi_ = xi - (xi1_ + xi2_ + xi3_ + xi4_);
        double eta_ = eta - (eta1_ + eta2_ + eta3_ + eta4_);

        
        double beta = Math.asin(sech(eta_) * Math.sin(xi_));
        
        double l = Math.asin(Math.tanh(eta_) / Math.cos(beta));
        
        double q = arsinh(Math.tan(beta));

        double toinenEpakeskisyys = Math.sqrt(toisenEpakeskisyydenNelio);
        
        double q_ = q + artanh(Math.tanh(q) * toinenEpakeskisyys) * toinenEpakeskisyys;
		
        // Because q_ appears on both sides of its formula, it is refined by five more rounds of
        // the same expression; there is no convergence test.
        for (int f = 0; f < 5; f++){
        	q_ = q + artanh(Math.tanh(q_) * toinenEpakeskisyys) * toinenEpakeskisyys;
        }

        double East = l;
        // East holds the longitude offset from the central meridian in radians; for easting 500000
        // and northing 0 every term is 0, and the result is latitude 0, longitude 27.
        double Lat = Math.atan(Math.sinh(q_)) * 180 / Math.PI;
        double Lon = (projektionKeskimeridiaani + East) * 180 / Math.PI;
        
        geoCoord.add(Lat);
        geoCoord.add(Lon);
        
		return geoCoord;
		
	}

	
}
