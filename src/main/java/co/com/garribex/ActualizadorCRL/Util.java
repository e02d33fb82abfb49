package co.com.garribex.ActualizadorCRL;

public class Util {
    public static boolean esBis(int pAnio) {
        boolean bis = false;
        // Gregorian rule: divisible by 4 but not by 100, or divisible by 400. For example, 2000 is
        // a leap year and 1900 is not.
        if ((((pAnio % 4) == 0) && ((pAnio % 100) != 0)) || ((pAnio % 400) == 0)) {
            bis = true;
        }
        return bis;
    }
    
	/**
	 * pMes is 1-based (1 is January). Any value other than the 31-day months or 2, including
	 * out-of-range ones, returns 30.
	 */
	public static int getDaysMonth(int pMes, int pAnio) {
	    //Inicializo la variable días en 30 y obtengo el # de días en el mes del año.
	    int nDays = 30;
	    //Meses de 31 días.
	    if ((pMes == 1) || (pMes == 3) || (pMes == 5) || (pMes == 7) || (pMes == 8) ||
	    	(pMes == 10) || (pMes == 12)) {
	    	nDays = 31;
	    }
	    //Si es el segundo mes del año verifico si el año es bisiesto.
	    else if (pMes == 2) {
	    	if (Util.esBis(pAnio)) {
	    	    nDays = 29;
	    	} 
	    	else {
	    	    nDays = 28;
	    	}
	    }
	    return nDays;
	}
	public static int getFirstDayYear(int pAnio) {
	    //Avanzo un día de la semana por cada año transcurrido desde 1900.
	    int diaAnio = 0, indice;
	    // Counts from 1900, so years before 1900 give a negative count, both loops are skipped,
	    // and the result is 0.
	    int indiceAnio = pAnio - 1900;
	    
	    for (indice = 1; indice <= indiceAnio; indice++) {
	    	//Sumo el día anterior de la semana.
	    	diaAnio = diaAnio + 1;
	    	//Si diaAnio llega a 7 vuelvo al inicio de la semana.
	    	if (diaAnio == 7) {
	    	    diaAnio = diaAnio - 7;
	    	}
	    }
	    //Sumo un día extra por cada año bisiesto anterior a pAnio.
	    if (indiceAnio < 13) { //Si es menos de 13 años.
	    	int sumados;
	    	sumados = (indiceAnio - 1)/4;
	    	for (int i = 0; i< sumados; i++) {
	    		diaAnio = diaAnio + 1;
	    		if (diaAnio == 7) {
	    		    diaAnio = diaAnio - 7;
	    		}
	    	}
	    	return diaAnio;
	    }
	    //Sumo un día extra por cada año bisiesto anterior a pAnio.
	    int sumados;
	    sumados = (indiceAnio - 1)/4;
	    for (int i = 0; i< sumados; i++) {
	    	diaAnio = diaAnio + 1;
	    	if (diaAnio == 7) {
	    	    diaAnio = diaAnio - 7;
	    	}
	    }	    
	    return diaAnio;
	}
	
	/**
	 * pMes is 1-based. The result, 0 to 6, is the first day of pAnio shifted forward by pDia-1
	 * days plus the lengths of the earlier months, taken mod 7.
	 */
	public static int getDayWeek(int pDia, int pMes, int pAnio) {
        int numDiasMes = 0;
        //Calculo el primer día del año.
        int diaSemana = Util.getFirstDayYear(pAnio);
        //Si mes no es uno (enero) sumo los días de los meses hasta pMes.
        for (int i = 1; i < pMes; i++ ) {
        	numDiasMes  = numDiasMes + Util.getDaysMonth(i, pAnio);
        }
        //Obtengo el número de días desde el 1 de enero hasta pDia.
        numDiasMes = numDiasMes + pDia;
        //Sumo los días hasta el día de la semana del año hasta la fecha de hoy.(-1 porque si hoy es lunes
        //tengo que sumar 0 días para saber que es lunes.
        for(int i = 0; i < (numDiasMes - 1); i++) {
            diaSemana = diaSemana + 1;
            if (diaSemana == 7) {
                diaSemana = diaSemana - 7;
            }
        }  
        return diaSemana;
	}
}
